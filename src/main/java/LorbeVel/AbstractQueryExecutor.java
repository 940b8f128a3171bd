package LorbeVel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Base query executor that serves statements through an optional delegate and otherwise builds
 * results from schema scripts, pager objects and the connection's result cache. Lazily built
 * members (ignored types, schema type, request processor, effective option) are cached per
 * instance without synchronization.
 */
public abstract class AbstractQueryExecutor implements Connection3, FetchListener {
	private ArrayList<String> ignoredTypes = null;
	private SchemaType schemaType;
	private RequestProcessor requestProcessor = null;
	protected Connection3 delegate;
	protected SchemaAccess connection;
	protected Connection2 connectionProperties;
	protected int defaultLongVarCharSize;
    
    public static Option generateSchemaFilesOption = new Option(1, "GenerateSchemaFiles");
    Option effectiveGenerateSchemaFilesOption;

    protected AbstractQueryExecutor(SchemaAccess connection, Connection3 delegate) {
        this.connection = connection;
        // Settings providers hand out their connection; a connection is used as it is.
        this.connectionProperties = connection instanceof SettingsProvider2 ? ((SettingsProvider2) connection).getConnection() : (Connection2) connection;
        // When the setting is absent the size defaults to Integer.MAX_VALUE, so long text columns
        // are effectively unbounded.
        this.defaultLongVarCharSize = connectionProperties.getInt("defaultlongvarcharcolumnsize", Integer.MAX_VALUE);
        this.delegate = delegate;
    }
	
	public void setConnectionProperties(SchemaAccess properties) {
		this.connectionProperties = (Connection2) properties;
	}

    @Override
    public Connection3 getDelegate() {
    	return delegate;
    }

	@Override
	public void prepare() throws Exception {
		if (delegate != null) {
			delegate.prepare();
		}
	}

	@Override
	public EntityMetadata[] getViews(String catalog, String schema, String view) throws Exception {
		// Views come from the delegate only; without one there are none.
		if (delegate != null) {
			return delegate.getViews(catalog, schema, view);
		}
		return new EntityMetadata[0];
	}

    @Override
    public ResultHandle createStatement(QueryRef query) throws Exception {
		// The delegate gets first chance; a null delegate or a null handle from it falls back to a
		// DefaultStatement, so this method never returns null.
		ResultHandle handle = null;
		if (delegate != null) {
			handle = delegate.createStatement(query);
		}
		if (handle == null) {
			handle = new DefaultStatement(connectionProperties, query);
		}
		return handle;
	}

	@Override
	public StatementResult preprocess(ResultHandle handle) throws Exception {
		// Without a delegate there is no result to look up, and callers receive null.
		if (delegate != null) {
			return delegate.preprocess(handle);
		}
		return null;
	}

	@Override
	public void onFetch(Object cursor) throws Exception {
		// Only buffered cursors that still have a page source get the token; any other object is
		// silently ignored.
		if (cursor instanceof BufferedCursor) {
			BufferedCursor bufferedCursor = ((BufferedCursor) cursor);
			PageProvider pager = bufferedCursor.getSource();
			if (pager != null) {
				Parameters params = ConfigFactory.createEmpty();
				params.setProperty("NextPageToken", pager.getNextPage());
				AbstractResultSet rs = (AbstractResultSet)bufferedCursor.getResultSet();
				rs.setMetaData(params);
			}
		}
	}

	// Reads the info entries of a schema file
	public List<ConnectionProperties> readSchemaFile(String fileName, boolean isRsd) throws Exception {
		// The schema file's info entries only; an empty list when no schema file exists.
		return getRequestProcessor().readInfo(buildSchemaPath(fileName, isRsd));
	}

	@Override
	public void closeStatement(ResultHandle handle) throws Exception {
		if (delegate != null) {
			delegate.closeStatement(handle);
		}
	}

	protected Option getGenerateSchemaFilesOption() {
		// Computed once; later changes to the static option or to FileLockLocation do not affect
		// an instance that has already resolved it.
		if (effectiveGenerateSchemaFilesOption == null) {
			if (AbstractQueryExecutor.generateSchemaFilesOption.getValue() != null) {
				// With a static value present, a per-location option is made by prefixing the
				// FileLockLocation property, so different lock locations do not share one option
				// name.
				effectiveGenerateSchemaFilesOption = new Option(1, connectionProperties.getProperty("FileLockLocation") + "GenerateSchemaFiles");
			} else {
				effectiveGenerateSchemaFilesOption = AbstractQueryExecutor.generateSchemaFilesOption;
			}
		}
		return effectiveGenerateSchemaFilesOption;
	}

	protected String buildSchemaPath(String foldername, boolean isRsd) {
		String path;
		// A name that already contains a dot is taken to carry its own extension; otherwise ".rsd"
		// or ".rsb" is appended, e.g. "Orders" with isRsd true becomes "<schemaDir>/Orders.rsd".
		if (foldername.indexOf('.') >= 0) {
			path = joinPath(connectionProperties.getSchemaDirectory(), foldername);
		} else {
			path = joinPath(connectionProperties.getSchemaDirectory(), foldername) + (isRsd ? ".rsd" : ".rsb");
		}
		return path;
	}

	protected String filterIgnoredType(String resourceName) throws ODataException {
		ArrayList<String> types = getIgnoredTypes();
		// Returns null when the name is in the ignore list, so callers must handle a null resource
		// name.
		resourceName = ignoreIfListed(resourceName, types);
		return resourceName;
	}

	protected NodeInfo findSchemaEntry(String name, int operation) throws ODataException {
		return getRequestProcessor().getSchemaEntry(name, operation);
	}

	protected static String getProcedureName(QueryRef qr, int callType) throws Exception {
		ExprParser parser = qr.getStatement();
		// The CALL type is the procedure path: the procedure node wins, then the secondary node,
		// then an "SpName" parameter with at least three name parts; anything else yields an empty
		// string rather than null.
		if (callType == AbstractStatement.CALL) {
			if (parser.getProcedureNode() != null) {
				return parser.getProcedureNode().getName();
			}
			if (parser.getCallStatement() != null) {
				return parser.getCallStatement().getName();
			}
			if (qr.getParams() != null && qr.getParams().containsKey("SpName")) {
				Expression exp = (Expression) qr.getParams().get("SpName");
				if (exp.getParts().length >= 3) {
					return exp.getName();
				}
			}
			return "";
		}
		if (parser.getNode() != null) {
			return parser.getNode().getName();
		}
		return "";
	}

	protected ArrayList<String> getIgnoredTypes() throws HttpException {
		if (ignoredTypes == null) {
			ignoredTypes = parseIgnoredTypes(connectionProperties);
		}
		return ignoredTypes;
	}

	private static ArrayList<String> parseIgnoredTypes(Connection2 properties) throws HttpException {
		String list = properties.getProperty("ignoretypes");
		if (StringUtils.isEmpty(list)) {
			return new ArrayList();
		}
		// Lower-cased once here so ignoreIfListed can compare against the lower-cased value.
		list = list.toLowerCase();
		try {
			return StringUtils.toList(StringUtils.split(list, ','));
		}
		catch (Exception e) {
			throw DbException.createWithCause(ErrorCategory.RSB, e, "Incorrect value for the connection property Ignore Types."
					+ " It must be a comma-separated string of types."
					+ " The following value was provided: [{0}].", new Object[] { list });
		}
	}

	protected static String ignoreIfListed(String value, List<String> list) {
		if (list.isEmpty()) {
			return value;
		}
		// A "*" entry hides every name; matching is case-insensitive because both sides are lower
		// case.
		if (list.contains("*") || list.contains(value.toLowerCase())) {
			return null;
		}
		return value;
	}

	protected SchemaType getSchemaType() throws ODataException {
		if (schemaType == null) {
			String name;
			// With multiple schemas the "API" scripts are always used; otherwise the configured
			// schema is used, falling back to "API" when empty.
			if (connectionProperties.isEnabled(ConnectionProperty2.SupportsMultipleSchemas)) {
				name = "API";
			} else {
				/* if not multiple schemas, see if schema is really set, or will leave it as default */
				name = connectionProperties.getSchema();
				if (StringUtils.isEmpty(name)) {
					name = "API";
				}
			}
			schemaType = SchemaType.load(name);
		}
		return schemaType;
	}

	protected Hashtable getProcedureArgs(QueryRef qr, ParamList params, ProcedureParameters procParamsL) throws ConnectorException {

		ExprParser parser = qr.getStatement();
		Hashtable args = new Hashtable();
		if (qr.getCallType() == AbstractStatement.CALL || parser.isProcedureCall()) {

			Expression schema = null;
			ProcedureParameters procParams = procParamsL;

			/* schema has form Catalog.Schema.Operation. Last part is SP name */
			if (parser.getProcedureNode() == null && parser.getCallStatement() == null) {
				Expression expr = null;
				String name = parser.getText();
				try {
					expr = TokenParser.parse(new ConnectionWrapper3(name));
				} catch (Exception e) {
					schema = Expression.builder(name).build();
				}
				if (schema == null) {
					schema = Expression.builder(expr.getPrefix(), expr.getSuffix(), expr.getName()).build();
				}
			} else {
				schema = parser.getNode().getSchema();
			}

			// Parameters are looked up only when the caller did not supply them; a lookup failure
			// is logged and rethrown with its message.
			if(procParams == null){
				try {
					Parameter2[] procParamsArray = connectionProperties.getProcedureParameters(schema.getPrefix(), schema.getSuffix(), schema.getName());
					procParams = new ProcedureParameters(procParamsArray);
				} catch (Exception e) {
					connectionProperties.getLogger().log(0, LogCategory.QUERY, e);
					throw DbException.createWithCause(ErrorCategory.RSB, e,
							"Getting ProcedureParameters failed. Error:{0}", new Object[] { StringUtils.getMessage(e) });
				}
			}
			
			ConverterRegistry converters = connectionProperties.getConverters();
			ConverterRegistry bindConverters = connectionProperties.getBindConverters();

			if (qr.getStatement().getNode() != null) {
				if (qr.getStatement().getOperation() == Action.EXEC) {
					ColumnList<Column> items = qr.getStatement().getNode().createItems();
					// EXEC items may be named ("@p" with the leading '@' stripped) or positional,
					// in which case the item index selects the procedure parameter.
					for (int i = 0; i < items.size(); i++) {
						Column item = items.get(i);
						Object value = ((ColumnExpression) item.getExpression()).getValue().getValue();
						String name = item.getAlias();
						Parameter2 property;
						if (name != null) {
							name = StringUtils.stripLeading(name, '@');
							property = findParameter(procParams, name);
						} else {
							// no param name specified so positional parameters are used
							property = procParams.getParameter(i);
						}
						putParamNamed(args, name, value, property, converters, bindConverters);
					}
				} else if (qr.getStatement().getOperation() == Action.CALL) {
					ColumnList<ColumnExpression> props = qr.getStatement().getNode().getTables();
					for (int i = 0; i < props.size(); i++) {
						ColumnExpression prop = props.get(i);
						Object value = prop.getValue() == null ? null : prop.getValue().getValue();
						Parameter2 property;
						// A named argument (@name = value) carries the parameter name as its alias.
						if (prop.hasAlias()) {
							String name = prop.getAlias();
							if (name != null) {
								name = StringUtils.stripLeading(name, '@');
							}
							property = findParameter(procParams, name);
						} else {
							// Unnamed CALL arguments are evaluated as expressions; named ones keep
							// their literal value.
							value = prop.evaluate().getValue();
							property = procParams.getParameter(i);
						}
						// Unlike EXEC, CALL rejects arguments that match no parameter, reporting
						// the name or, for positional ones, the index.
						if (property == null) {
							if (prop.hasAlias()) {
								throw DbException.create(ErrorCategory.RSB, "The parameter '{0}' does not exist.",
										new Object[] { prop.getAlias() });
							}
							throw DbException.create(ErrorCategory.RSB, "The parameter '{0}' does not exist.",
									Integer.valueOf(i));
						}
						putParam(args, value, property, converters, bindConverters);
					}
				} else {
					throw DbException.create(ErrorCategory.RSB, "Retrieving SP args is failed. Query: "
							+ qr.getStatement().getText());
				}
			} else if (params != null) {
				for (Param prop : params) {
					String name = prop.getName();
					Parameter2 property;
					// Array parameters arrive as "name#n"; the part before '#' finds the parameter
					// while the full name stays the argument key. A '#' at position 0 is not
					// treated as a suffix.
					int pos = name.indexOf("#");
					if (pos > 0) {
						property = findParameter(procParams, prop.getName().substring(0, pos));
					} else {
						property = findParameter(procParams, prop.getName());
					}
					putParamNamed(args, name, prop.getValue(), property, converters, bindConverters);
				}
			}
		}
		return args;
	}

	protected int parseHttpMethods(String opts) throws Exception {
		// Builds a bit mask: get=1, post=2, merge=4, delete=8, getdeleted=0x10; e.g. "get,delete"
		// gives 9. Unknown names are ignored.
		String[] methods = StringUtils.split(opts, true, ",", true);
		int methodVals = 0;
		if (methods != null) {
			for (String method : methods) {
				if (StringUtils.matchesIgnoreCase(method, "get")) {
					methodVals = (methodVals | 1);
				}
				else if (StringUtils.matchesIgnoreCase(method, "post")) {
					methodVals = (methodVals | 2);
				}
				else if (StringUtils.matchesIgnoreCase(method, "merge")) {
					methodVals = (methodVals | 4);
				}
				else if (StringUtils.matchesIgnoreCase(method, "delete")) {
					methodVals = (methodVals | 8);
				}
				else if (StringUtils.matchesIgnoreCase(method, "getdeleted")) {
					methodVals = (methodVals | 0x10);
				}
			}
		}
		return methodVals;
	}

	protected void checkTableOperation(ExprParser parser, int apiMethods) throws Exception {
		TableErrorCustomizer customizer = (TableErrorCustomizer) connectionProperties.getObject(ConnectionProperty2.TableCapabilityErrorCustomizer);
		String suffix = (customizer == null) ? null : customizer.customize(connectionProperties, parser, parser.getOperation());
		// A mask of exactly 1 (get only) marks a view, so any write clause fails before the
		// per-operation checks.
		if ((parser.getInsertClause() != null || parser.getUpsertClause() != null || parser.getUpdateClause() != null || parser.getDeleteClause() != null)
				&& apiMethods == 1) {
			throw DbException.create(ErrorCategory.RSB, appendMessage("Views cannot be updated.", suffix));
		}
		// A mask of 0 means no restriction from the method list.
		if (apiMethods == 0) {
			return;
		}
		if (parser.getInsertClause() != null) {
			if ((apiMethods & 2) == 0) {
				throw DbException.create(ErrorCategory.RSB, appendMessage("Unable to perform '{0}' operation on '{1}' table.",
						suffix), new Object[] { "INSERT", parser.getNode().getName() });
			}
		} else if (parser.getUpdateClause() != null) {
			if ((apiMethods & 4) == 0) {
				throw DbException.create(ErrorCategory.RSB, appendMessage("Unable to perform '{0}' operation on '{1}' table.",
						suffix), new Object[] { "UPDATE", parser.getNode().getName() });
			}
		} else if (parser.getDeleteClause() != null) {
			if ((apiMethods & 8) == 0) {
				throw DbException.create(ErrorCategory.RSB, appendMessage("Unable to perform '{0}' operation on '{1}' table.",
						suffix), new Object[] { "DELETE", parser.getNode().getName() });
			}
		}
		// A non-empty customizer suffix makes every operation fail, even ones the mask allows.
		if (suffix != null) {
			throw DbException.create(ErrorCategory.RSB, appendMessage("Unable to perform '{0}' operation on '{1}' table.",
					suffix), new Object[] { MetadataService.getOperationName(parser.getOperation()), parser.getNode().getName() });
		}
	}

	private String appendMessage(String msg, String suffix) {
		if (StringUtils.isEmpty(suffix)) {
			return msg;
		} else if (suffix.startsWith(" ")) {
			return msg + suffix;
		}
		return msg + " " + suffix;
	}

	protected ResultSet2 executeQuery(ResultHandle handle, QueryRef qr, ParamList params, int resultOpts, String httpMethod, Hashtable headers) throws Exception {

		int httpOperation = 0;
		int callType = qr.getCallType();
		ExprParser statement = qr.getStatement();

		if (callType == AbstractStatement.CALL || statement.isProcedureCall()) {
			//do nothing for procs
		} else {
			// Operation codes passed on: update or merge 2, insert or upsert 1, delete 3,
			// getdeleted 4, everything else 0 (read).
			if (statement.getOperation() == Action.UPDATE || statement.getOperation() == Action.MERGE) {
				httpOperation = 2;
			} else if (statement.getOperation() == Action.INSERT || statement.getOperation() == Action.UPSERT) {
				httpOperation = 1;
			} else if (statement.getOperation() == Action.DELETE) {
				httpOperation = 3;
			} else if (statement.getOperation() == Action.GETDELETED) {
				httpOperation = 4;
			}
	
			// check if the result set is cached
			if (httpOperation == 0 && !ArgUtil.isUnlimited(resultOpts)) {
				ExprParser op = handle.getQuery().getStatement();
				Executor op2 = new PlanBuilder().buildPlan(connectionProperties, op);
				// Cache statements run against the cache; a query answers from it where AutoCache or Offline asks for it.
				if (op2 instanceof CacheCommand) {
					return op2.execute(params);
				}
				if (op2 instanceof ExplainCommand || op2 instanceof DualQuery) {
					return op2.execute(params);
				}
				if (op2.getClass() == SelectWithMetadata.class) {
					ResultSet2 result2 = ((SelectWithMetadata) op2).getCachedResult();
					if (result2 != null) {
						return result2;
					}
				}
			}
		}
		
		ResultPager pager = null;
		try {
			pager = openPager(handle, qr, params, resultOpts, httpOperation, httpMethod, headers);
			return buildResultSet(qr, resultOpts, pager);
		} catch (Exception ex) {
			// The pager is closed only on failure; on success it is handed to the result set.
			if (pager != null) {
				pager.close();
			}
			throw ex;
		}
	}

	protected ResultSet2 buildResultSet(QueryRef qr, int resultOpts, ResultPager pager) throws Exception {
		ExprParser parser = qr.getStatement();

		List metaData = null;

		boolean isSchemaQuery = false;

		Expression tableExpr = getTargetTable(parser, qr.getCallType());
		int totalRows = -1;
		if (tableExpr == null) {
			tableExpr = Expression.builder("DUMMY").build();
		}
		List cacheData = null;
		RowValueSource vs = null;
		// A cached pager that provides a value source is read through it instead of as a row list;
		// rows are fetched only when there is no error.
		if(pager instanceof CachedPager){
			if(((CachedPager)pager).isCached()){
				vs = ((CachedPager)pager).getValueSource();
			}
			if(vs == null){
				if(pager.getError() == null){
					cacheData = pager.getRows();
				}
			}
		}else{
			cacheData = pager.getRows();
		}
		// After an error the rows are replaced by an empty list and write statements report zero
		// affected rows; the error itself is raised where the pager is read (fetchNextPage).
		if (pager.getError() != null) {
			cacheData = new ArrayList();
			if (parser.getNode() != null && (parser.getUpdateClause() != null || parser.getInsertClause() != null || parser.getDeleteClause() != null)) {
				totalRows = 0;
			}
		}

		RowsCounter counter = createAffectedRowsTracker();
		EmptyResultSet rs2 = buildEmptyResult(qr, tableExpr, counter);
		// Schema queries end here with a row-less result, after the pager is closed and results
		// stored in the cache.
		if (rs2 != null) {
			pager.close();
			return rs2;
		}

		metaData = pager.getColumnNames();
		// A procedure's result columns are the attrs the info of its own <name>.rsb declares.
		if ((metaData == null || metaData.isEmpty()) && (qr.getCallType() == AbstractStatement.CALL || parser.isProcedureCall())) {
			metaData = new ArrayList();
			for (ConnectionProperties info : readSchemaFile(getProcedureName(qr, qr.getCallType()) + ".rsb", false)) {
				for (String name : info.getNames()) {
					if (name.startsWith("attr:")) {
						FeedItemWrapper row = new FeedItemWrapper(new AttributeItem(), true);
						row.setValue("ColumnName", name.substring(5));
						row.setValue("DataTypeName", info.get(name));
						metaData.add(row);
					}
				}
			}
		}
		if (isSchemaQuery) {
			metaData = pager.getRows();
			List metaDataList = new ArrayList();
			for (int i = 0; i < metaData.size(); i++) {
				// Schema queries keep only rows flagged with a non-empty "@isschema".
				String isSchema = ((Parameters) metaData.get(i)).getProperty("@isschema");
				if (StringUtils.isEmpty(isSchema)) {
					continue;
				}
				metaDataList.add(metaData.get(i));
			}
			metaData = metaDataList;
		}
		if (cacheData != null && cacheData.size() > 0) {
			totalRows = counter.readAffectedRows(connectionProperties, qr, cacheData);
		}

		Hashtable columns = null;
		boolean isFlexible = connectionProperties.getBooleanProperty(ConnectionProperty2.FlexibleSchema, false);
		AbstractLoadStatement statement;
		ExpressionResolver columnFactory;

		if (metaData != null && metaData.size() > 0) {
			ColumnSpec list[] = buildColumns(tableExpr.getName(), metaData, false);
			boolean generateAll = false;
			statement = ColumnMapper.buildQuery(list, tableExpr, generateAll, parser.getNode());
			columnFactory = new ArrayLookupResolver(statement.getColumns(), list);
		} else {
			if (parser.getQueryBody() != null) {
				columns = connectionProperties.getColumnMetadata(parser.getNode());
				if (parser.getQueryBody().hasBody()) {
					ExprParser stmt = SqlRewriter.applyMetadata(parser, columns, null);
					statement = stmt.getQueryBody();
				} else {
					statement = parser.getQueryBody();
				}
			} else if (parser.getDeleteClause() != null) {
				// DELETE BY results are read flexibly, and the returned columns come from the
				// DELETEBY list of the first row, falling back to all table columns.
				isFlexible = true;
				columns = connectionProperties.getColumnMetadata(parser.getNode());
				StringBuilder names = new StringBuilder();
				if (cacheData.size() > 0) {
					Parameters first = (Parameters) cacheData.get(0);
					String deleteBy = first.getProperty("DELETEBY");
					if (!StringUtils.isEmpty(deleteBy)) {
						for (String columnName : StringUtils.split(deleteBy, true, ',')) {
							if (names.length() > 0) {
								names.append(", ");
							}
							names.append("[").append(columnName).append("]");
						}
					}
				}
				String tableName = tableExpr.getName();
				if (names.length() > 0) {
					ExprParser retQuery = ExprParser.parse("SELECT " + names.toString() + " FROM [" + tableName + "]");
					statement = retQuery.getQueryBody();
				} else {
					ColumnArrayMetadata entry = (ColumnArrayMetadata) columns.get(tableName.toLowerCase());
					statement = ColumnMapper.buildQuery(entry, tableName, true, parser.getNode()).getQueryBody();
				}
			} else {
				// With no column metadata, query body or DELETE BY, the rows are stored in the
				// result cache and an empty result with the row count is returned.
				applyTableSchema(tableExpr, cacheData, totalRows, qr.getOwner());
				Node node = null;
				List rows = null;
				pager.close();
				AbstractResultSet result2 = new EmptyResultSet(connectionProperties, node, rows);
				result2.setTotalRows(totalRows);
				result2.mapColumns(new RowList<Column>());
				return result2;
			}
			columnFactory = new ResultResolver(connectionProperties, statement, columns, isFlexible);
		}

		AbstractResultSet rs;

		if (vs != null) {
			rs = new ObjectValueCursor(connectionProperties, statement, vs);
		} else {
			rs = new EmptyResultSet(connectionProperties, statement, cacheData);

			boolean fullColumnName = connectionProperties.getBooleanProperty(ConnectionProperty2.ADOOpsFullColumnNameForJoins, false);
			boolean tableAliasAsPrefix = connectionProperties.getBooleanProperty(ConnectionProperty2.ADOOpsTableAliasAsPrefix, true);
			((EmptyResultSet)rs).setFullColumnNames(fullColumnName);
			((EmptyResultSet)rs).setTableAliasAsPrefix(tableAliasAsPrefix);
			
			((EmptyResultSet)rs).setBatchSupport(parser.getNode() != null && parser.getNode().supportsBatch());	
		}

		rs.setColumnFactory(columnFactory);
		rs.setTotalRows(totalRows);
		rs.bindValue(connectionProperties.getProperty("ignoretypeerrors"));

		rs.prepare(columns);
		int maxCachePageCount = -1;
		// The page cache limit applies only in paged mode (a page number, not the negative "all
		// rows" flag), defaulting to 5; otherwise -1 is passed.
		if (!ArgUtil.isUnlimited(resultOpts)) {
			maxCachePageCount = connectionProperties.getIntProperty(ConnectionProperty2.MaxCachePageCount, 5);
		}
		// The result reads further pages from the pager, keeping up to maxCachePageCount of them so
		// it can be rewound; this executor is told of each fetch to publish the next page token.
		BufferedCursor result2 = new BufferedCursor(connectionProperties, pager, rs);
		result2.startBuffering(maxCachePageCount);
		result2.addResultHandler(this);
		return result2;
	}

	private EmptyResultSet buildEmptyResult(QueryRef qr, Expression tableExpr, RowsCounter counter) throws Exception {
		if (qr != null && qr.getStatement() != null) {
			if (MetadataService.isSchemaQuery(qr.getStatement().getNode())) {
				EmptyResultSet result2 = new EmptyResultSet(connectionProperties, null, null);
				int rows = counter.executeCount(connectionProperties, qr);
				result2.setTotalRows(rows);
				Parameters[] table = connectionProperties.getResultCache().readRows(BulkRowsManager.lastResultInfo);
				applyTableSchema(tableExpr, java.util.Arrays.asList(table), rows, qr.getOwner());
				return result2;
			}
		}
		return null;
	}

	private Expression getTargetTable(ExprParser parser, int callType) throws Exception {
		if (callType == AbstractStatement.CALL) {
			// For the CALL type only names with at least three parts are reduced to their last part;
			// shorter names fall through to "DUMMY".
			Expression tableExpr = TokenParser.parse(new ConnectionWrapper3(parser.getText()));
			if (tableExpr.getParts().length >= 3) {
				return Expression.builder(tableExpr.getName()).build();
			}
		} else if (parser.getNode() != null) {
			return parser.getNode().getSchema();
		}

		return Expression.builder("DUMMY").build();
	}

	private void applyTableSchema(Expression tableExpr, List data, int maxRows, String owner) throws ODataException {
		connectionProperties.getResultCache().storeResults(tableExpr, owner, data, maxRows);
	}

	protected List<Parameters> fetchRows(ResultHandle handle, QueryRef qr, ParamList params, int resultOpts, Object httpMethod, Hashtable headers, int httpOperation, CallType callType)
	throws Exception {
		BatchCollector rows = new BatchCollector();
		CallContext call = new CallContext(handle, qr, params, resultOpts, httpMethod, httpOperation, callType, headers);
		ConfigSession session = getRequestProcessor().openSession(call, rows);
		RequestStatement request = newFetchResult(session, httpMethod, headers);
		// The request is retried by RetryingRequest and throws on final failure before results are
		// read.
		new RetryingRequest(connectionProperties, request).executeAndThrow(true);
		return request.getRows();
	}

	protected RequestConfigurer fetchRowsInto(ResultHandle handle, QueryRef qr, ParamList params, int resultOpts, Object httpMethod, Hashtable headers, int httpOperation, CallType callType,
			StatementExecutor executor) throws Exception {
		CallContext call = new CallContext(handle, qr, params, resultOpts, httpMethod, httpOperation, callType, headers);
		executor.init(this, call);
		new RetryingRequest(connectionProperties, executor).executeAndThrow(true);
		executor.prepareExecution();
		return executor.getResult();
	}

	/**
	 * The columns described by metadata rows (the column rows of a schema script), hidden ones
	 * included only when asked for.
	 */
	public abstract ColumnSpec[] buildColumns(String table, List<ConnectionProperties> columnInfo, boolean includeHiddenColumns) throws ODataException;

	protected String getCatalogOrDefault(String catalogName) {
		return resolveCatalog(connectionProperties, catalogName);
	}

	protected static String resolveCatalog(Connection2 connectionProperties, String catalogName) {
		return catalogName != null ? catalogName : connectionProperties.getCatalog();
	}

	protected String getSchemaOrDefault(String schemaName) {
		return resolveSchema(connectionProperties, schemaName);
	}

	protected static String resolveSchema(Connection2 connectionProperties, String schemaName) {
		return schemaName != null ? schemaName : connectionProperties.getSchema();
	}

	protected static String joinPath(String base, String tail) {
		if (base == null) // no Location: the tail alone, as StringUtils.combinePath gives it
			base = "";
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		// A trailing "/" and then a trailing "db.rsc" are removed from the base, so "dir/db.rsc"
		// joins as "dir/" plus the tail.
		if (base.endsWith("db.rsc")) {
			base = base.substring(0, base.length() - "db.rsc".length());
		}
		if (tail.startsWith("/")) {
			return base + tail;
		}
		if (!StringUtils.isEmpty(base)) {
			return base + "/" + tail;
		}
		return tail;
	}

	/**
	 * The list holds flat name/value pairs; an existing name, compared case-insensitively, gets
	 * its value replaced. A null list is replaced by a local list, so the caller never sees the
	 * addition.
	 */
	protected static void putListValue(List<String> values, String name, String value) {
		if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
			return;
		}
		if (values == null) {
			values = new ArrayList();
		}
		int index = indexOfKey(values, name);
		if (index > -1) {
			values.set(index + 1, value);
		} else {
			values.add(name);
			values.add(value);
		}
	}

	protected static int indexOfKey(List<String> values, String name) {
		int size = values.size();
		// Only even indexes are names, so values are never matched as keys.
		for (int i = 0; i < size; i = i + 2) {
			if (name.equalsIgnoreCase(values.get(i))) {
				return i;
			}
		}
		return -1;
	}

	public RequestStatement newFetchResult(ConfigSession session, Object httpMethod, Hashtable headers) throws ODataException {
		return new CollectingStatement(getRequestProcessor(), session, httpMethod, headers);
	}

	/** A request whose rows go to the given configurer instead of being collected. */
	public RequestStatement newFetchResultWith(ConfigSession session, Object httpMethod, Hashtable headers, final RequestConfigurer executor) throws ODataException {
		return new CollectingStatement(getRequestProcessor(), session, httpMethod, headers) {
			@Override
			protected RequestConfigurer createCollector() {
				return executor;
			}
		};
	}

	/** A request whose response items go to the given visitor instead of being collected. */
	public RequestStatement newHttpFetchResult(ConfigSession session, Object httpMethod, QueryRef qr, Hashtable headers, final TreeVisitor visitor) throws ODataException {
		return new CollectingStatement(getRequestProcessor(), session, httpMethod, headers) {
			@Override
			protected TreeVisitor createHandler() {
				return visitor;
			}
		};
	}

	ResultPager createPagingHandler(int pagerMode, CallContext call) throws ConnectorException {
		if ((pagerMode & PagingMode.PAGER_INLINE) > 0) {
			RequestProcessor processor = getRequestProcessor();
			ConfigSession session = processor.openSession(call, null);
			return new PagedResultSet(this, connectionProperties, session, call.getProperties(), call.getOwner(), call.getRequest(),
					call.getArgument(), call.getOperationId());
		}
		RequestProcessor processor = getRequestProcessor();
		BatchCollector batches = new BatchCollector();
		ConfigSession session = processor.openSession(call, batches);
		return new PagedResultSet(this, connectionProperties, session, call.getProperties(), call.getOwner(), call.getRequest(),
				call.getArgument(), call.getOperationId());
	}

	public ResultPager openPager(ResultHandle handle, QueryRef qr, ParamList params, int resultOpts, int httpOperation, String httpMethod, Hashtable headers) throws ConnectorException {
		CallContext call = new CallContext(handle, qr, params, resultOpts, httpMethod, httpOperation, CallType.CALL_TABLE_DATA, headers);

		try {
			Class factoryClass = (Class) connectionProperties.getObject(ConnectionProperty2.PageProviderFactory);
			// A configured factory class is instantiated on every call; non-fatal failures are
			// swallowed and the built-in paging modes are used instead.
			CredentialResolver factory = factoryClass == null ? null : (CredentialResolver) factoryClass.newInstance();
			if (factory != null) {
				RequestProcessor processor = getRequestProcessor();
				ConfigSession session = processor.openSession(call, new BatchCollector());
				return factory.resolve(this, connectionProperties, session, call.getProperties(), call.getOwner(), call.getRequest(), call.getArgument(), call.getOperationId());
			}
		} catch (Exception e) {
			if (DbException.isFatal(e)) {
				throw DbException.wrap(e);
			}
		}

		// Mode bits are tested in order cached, cursor, stream; the first set bit wins, and
		// otherwise the inline or default pager is chosen.
		Object modeOption = connectionProperties.getObject(ConnectionProperty2.PagingMode);
		int pagerMode = (modeOption instanceof PagingMode ? (PagingMode) modeOption : PagingMode.PAGER_AUTO).resolveMode(connectionProperties, handle);
		
		if ((pagerMode & PagingMode.PAGER_CACHED) > 0) {
			RequestProcessor processor = getRequestProcessor();
			BatchCollector batches = new BatchCollector();
			ConfigSession cursor = processor.openSession(call, batches);
			return new PagedResultSet(this, connectionProperties, cursor, call.getProperties(), call.getOwner(), call.getRequest(),
					call.getArgument(), call.getOperationId());
		}
		if ((pagerMode & PagingMode.PAGER_CURSOR) > 0) {
			ResultPager pager = createPagingHandler(PagingMode.PAGER_DEFAULT, call);
			RequestProcessor processor = getRequestProcessor();
			ConfigSession session = processor.openSession(call, null);
			PagedResultSet rowPager = new PagedResultSet(this, connectionProperties, session, call.getProperties(), call.getOwner(),
					call.getRequest(), call.getArgument(), call.getOperationId());
			return new CustomPageProvider(connectionProperties, pager, rowPager);
		}
		if ((pagerMode & PagingMode.PAGER_STREAM) > 0) {
			RequestProcessor processor = getRequestProcessor();
			BatchCollector batches = new BatchCollector();
			ConfigSession cursor = processor.openSession(call, batches);
			return new PagedResultSet(this, connectionProperties, cursor, call.getProperties(), call.getOwner(), call.getRequest(),
					call.getArgument(), call.getOperationId());
		}
		return createPagingHandler(pagerMode, call);
	}
	
	private RowsCounter createAffectedRowsTracker(){
		try{
			// Any failure creating the configured tracker falls back to the default
			// implementation.
			Class cls = (Class) connectionProperties.getObject(ConnectionProperty2.AffectedRowsTracker);
			if(cls != null){
				return (RowsCounter) cls.newInstance();
			}
		}catch(Exception e){
			
		}
		return new AffectedRowsCounter();
	}

	public RequestProcessor getRequestProcessor() {
		if (requestProcessor == null) {
			requestProcessor = new RequestProcessor(connection instanceof SettingsProvider2 ? (SettingsProvider2) connection : null, connectionProperties);
		}
		return requestProcessor;
	}

	private void putParam(Hashtable args, Object value, Parameter2 prop, ConverterRegistry converters, ConverterRegistry bindConverters) throws ConnectorException {
		putParamNamed(args, null, value, prop, converters, bindConverters);
	}

	private void putParamNamed(Hashtable args, String name, Object value, Parameter2 prop, ConverterRegistry converters, ConverterRegistry bindConverters) throws ODataException {
		// Null values are skipped, so the argument is absent rather than mapped to null.
		if (value == null) {
			return;
		}
		Object value2 = null;
		// Without parameter metadata the value is treated as type 12 with scale 0.
		int sqlType = 12;
		String argName = name;
		int scale = 0;

		if (prop != null) {
			sqlType = prop.getType();
			scale = prop.getRadix();
			if (name == null) {
				argName = prop.getName();
			}
		}

		if (value instanceof String) {
			// only decimal, float, double and timestamp strings go through the converters
			if (3 != sqlType && 8 != sqlType && 6 != sqlType && 93 != sqlType) {
				value2 = (String) value;
			} else {
				try {
					Object temp = bindConverters.convert((Object) (String) value, sqlType, scale);
					if (temp != null) {
						value2 = converters.format(temp);
					} else {
						value2 = (String) value;
					}
				} catch (Exception e) {
					throw e;
				}
			}
			args.put(argName, value2);
		} else if (value instanceof Parameters) {
			Parameters params = (Parameters) value;
			int count = params.count("array_value");
			for (int i = 0; i < count; i++) {
				// Array values are spread into keys "name#1", "name#2", and so on, one-based.
				args.put(argName + "#" + (i + 1), params.getValueAt("array_value", i));
			}
		} else if (value instanceof InputStream) {
			args.put(argName, value);
		} else if (value instanceof OutputStream) {
			args.put(argName, value);
		} else {
			args.put(argName, converters.format(value));
		}
	}

	private Parameter2 findParameter(ProcedureParameters props, String localName) throws ConnectorException {
		int index = props.findParameterIndex(localName);
		return index > -1 ? props.getParameter(index) : null;
	}
}
