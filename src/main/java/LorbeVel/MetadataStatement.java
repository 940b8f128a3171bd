package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * <p>Statement that selects from the built-in metadata.</p>
 *
 */
public class MetadataStatement extends DualQuery {
	/**
	 * <p>The names of the rules applied to the parsed syntax tree.</p>
	 *
	 */
	public static final String [] RULE_NAMES = {
		"ImplicitNaturalJoin",
		"TableExprWithQuery",
		"ConstantColumn",
		"Distinct",
		"SemiAntiJoinEXISTS",
		"CriteriaWithNot",
		"DistinctFrom",
		"Criteria",
		"MinimizeCriteria",
		"ResolveTableAlias",
		"FixUniqueAlias",
		"CriteriaInJoin",
		"OperationExpression",
		"AppendNestedQueryTableName",
		"FormulaAlias",
		"NestedJoin",
		"PredictTrue",
		"EquiInnerJoin",
		"StrExprOrderBy",
		"RemoveDistinctIfColumnUnique",
		"ConcatFlatten",
		"ReplaceAliasInGroupBy",
		"ReplaceAliasInOrderBy",
		"ReplaceAliasInHaving",
		"EmptyGroupBy",
		"WrapSubExpr",
		"DummyTable"
	};
	
	/**
	 * Cleared by initialize for trivial queries, after which resolveMetadata switches to the plain
	 * model.
	 */
	private boolean cacheEnabled;

    private Connection3 plainMetadata;
    private Connection3 cachedMetadata;
    private ForwardingContext context;
	
	/**
	 * <p>Creates a MetadataStatement with the cache enabled.</p>
	 */
	public MetadataStatement () {
		this(true);
	}
	
	/**
	 * <p>Creates a MetadataStatement.</p>
	 *
	 * @param tryCache whether to use the cached metadata model.
	 */
	public MetadataStatement(boolean tryCache) {
		this.cacheEnabled = tryCache;
	}
	
	/**
	 * Only the statement is built, and preparing is reset even when a step throws.
	 */
	@Override
	public void prepare() throws Exception{
		preparing=true;
		try {
		    analyze();
			validate();
			initialize();
			// Binds the statement to the forwarding context so metadata lookups go through the
			// override.
			command = new DefaultStatement(getForwardingContext(),new QueryRef(statement, AbstractStatement.QUERY));
		}
		finally {
			preparing=false;
		}
	}
	
	public boolean isParallelizable() {
	    return false;
	}
	
	@Override
	public void applyRules(ExprParser parser) throws Exception {
		// Rewrites the tree with this class's own rule list, not the context's default rules.
		ValueNormalizer rules = ValueNormalizer.of(RULE_NAMES);
		parser.applyNormalizer(rules, connection);
	}

	@Override
	public void initialize() throws Exception {
		if (this.cacheEnabled) {
			// The data source is created before the trivial check because both branches rewrite
			// the query.
			dataSource = createDataSource();
			if(isTrivial(statement.getQuery())) {
				//a trivial query is answered from the plain metadata:
				setRewrittenQuery(SqlRewriter.applyFilter(statement, this));
				// Later metadata lookups use the plain connection model instead of the cached one.
				cacheEnabled = false;
			}
			else {
				setRewrittenQuery(SqlRewriter.applyFilter(statement,this));
				resolveSources();
				analyzeTables(statement);
			}
		}
		else {
		    // When the source has only catalogs or only schemas, the unused name column is
		    // removed; if both or neither are supported, no column is removed.
		    if(connection.getBoolean(ConnectionProperty2.SupportsOnlyCatalogOrSchema, false)) {
		        //remove the catalog or schema column the source does not distinguish:
                boolean multipleCatalogs = connection.getBoolean(ConnectionProperty2.SupportsMultipleCatalogs, false);
                boolean multipleSchemas = connection.getBoolean(ConnectionProperty2.SupportsMultipleSchemas, false);
                String[] removeColumns = null;
                if(multipleCatalogs && !multipleSchemas) {
                    removeColumns = new String[] {"SchemaName"};
                }
                else if(!multipleCatalogs && multipleSchemas) {
                    removeColumns = new String[] {"CatalogName"};
                }
                if(removeColumns != null && removeColumns.length > 0) {
                    ColumnRemover remover = new ColumnRemover(removeColumns);
                    remover.apply(statement);
                }
		    }
			super.initialize();
		}
	}

	@Override
	public void analyze() throws Exception {
		super.analyze();
		ColumnList columns = ColumnLoader.load(statement.getRoot());
		boolean sysPropsQuery = false;
		// The flag is overwritten on every pass, so only the last column decides whether the query
		// is logged.
		for(Expression column : (ColumnList<Expression>) columns) {
		    sysPropsQuery = StringUtils.equalsIgnoreCase("sys_connection_properties", column.getName()) || StringUtils.equalsIgnoreCase("sys_connection_props", column.getName());
		}
		if(traceEnabled && sysPropsQuery) {
			connection.trace(256, "SELECT SYS_CONNECTIONPROPS");
		}
	}
	
	@Override
	public int getStatementType (){
		// Maps the selected system table to a statement type: 0 for sqlinfo, information and
		// hierarchy, 1 for connection properties, 4 for options, 6 otherwise.
		if (statement.getRoot() instanceof SelectNode){
			int type = 0;
			if( StringUtils.equalsIgnoreCase("sys_sqlinfo",statement.getQuery().getTableName()) 
					|| StringUtils.equalsIgnoreCase("sys_information", statement.getQuery().getTableName())
					|| StringUtils.equalsIgnoreCase("sys_connection_hierarchy", statement.getQuery().getTableName()) )
			{
				type = 0;
			}
			else if( StringUtils.equalsIgnoreCase("sys_connection_properties",statement.getQuery().getTableName()) 
					|| StringUtils.equalsIgnoreCase("sys_connection_props", statement.getQuery().getTableName())
					)
			{
				type = 1;
			}
			else if( StringUtils.equalsIgnoreCase("sys_options",statement.getQuery().getTableName()) )
			{
				type = 4;
			}
			else
			{
				type = 6;
			}
			return type;
		}
		return super.getStatementType();
	}

	@Override
	protected Hashtable<String, ColumnArrayMetadata> loadColumnMetadata(String catalogName, String schemaName,
			String tableName, ArrayList<Join> hints) throws Exception
	{
		
		// Columns come from the cached or plain model chosen by cacheEnabled.
		ColumnSpec[] columns = resolveMetadata().getColumns(catalogName, schemaName, tableName, (String) null);
		Hashtable<String, ColumnArrayMetadata> metaColumns = new Hashtable<>();
		// The map key is the lower-cased table name; an empty or null name gives an empty map.
		if (!StringUtils.isNullOrEmpty(tableName)) {
			metaColumns.put(tableName.toLowerCase(), new ColumnArrayMetadata(columns));
		}
		return metaColumns;
	}

	@Override
    public ResultSet2 execute() throws Exception {
        QueryRef parsedRef = new QueryRef(statement, flags, null, null);
        command = new DefaultStatement(getForwardingContext(), parsedRef);
        return resolveMetadata().execute(command, parameters, options);
    }
	
	/**
	 * Each model is created once and reused; flipping cacheEnabled selects the other one.
	 */
	private Connection3 resolveMetadata() {
		if (cacheEnabled) {
			if (cachedMetadata == null) {
				cachedMetadata = createMetadata(true);
			}
			return cachedMetadata;
		}
		if(plainMetadata == null) {
			plainMetadata = createMetadata(false);
		}
		return plainMetadata;
	}
	
	private Connection3 createMetadata(boolean cached) {
		ForwardingContext context = getForwardingContext();
		Connection3 metadata;
		if (cached) {
			// The cached model wraps the plain connection; a failed refresh is swallowed so the
			// model is still used.
			metadata = new ExecModel(context, new ContextWrapper(connection));
			//attempt to refresh
			try {
				metadata.prepare();
			}
			catch(Exception e) {
				//keep the existing model
			}
		} else {
			metadata = new ContextWrapper(connection);
		}
		
		// Every newly created model replaces the context's metadata override, so the last one
		// created wins.
		context.setMetadataOverride(metadata);
		return metadata;
	}
	
	private ForwardingContext getForwardingContext() {
		if (this.context == null) {
			this.context = new ForwardingContext(connection);
		}
		return this.context;
	}
	
	/**
	 * Trivial means a single wildcard select from one self-targeting table with no parameters,
	 * batch, extra order by, filters or lower bound.
	 */
	static boolean isTrivial(AbstractLoadStatement query) {
		if (query.getParameters() == null && !query.supportsBatch() && 
		    (query.getOrderItems() == null || query.getOrderItems().size() == 0) &&
		    (query.getGroupByItems() == null || query.getGroupByItems().size() == 0) &&
		    query.getSchema() != null && query.getSchema().getRoot() == query.getSchema() 
		    && query.getLowerBound() == null && query.createItems().size() == 1 && query.createItems().get(0) instanceof WildcardMatcher2) {
		    
			return true;
		}
		return false;
	}
	
	/**
	 * Context passing calls to the connection except for metadata, query passthrough, function
	 * resolution and the extra built-in functions.
	 */
	class ForwardingContext implements SettingsProvider2 {
	    private Connection2 delegate;
	    private ColumnType sessionOptions;
	    private FunctionTable functions;
	    private String queryId = "Q-Id";
	    private Connection3 metadataOverride;

        public ForwardingContext(Connection2 context) {
            this.delegate = context;
            this.functions = new FunctionTable(this, delegate.getFunctionResolver());
            functions.initialize();
            // Failures adding the two extra functions are ignored, leaving the base table usable.
            try {
                functions.addFunction(new DataTypeFunction());
                functions.addFunction(new ScaleFunction());
            } catch (Exception e) {
                //ignored
            }
        }
        @Override
        public Connection3 getSecondaryConnection() {
            return metadataOverride != null ? metadataOverride : delegate.getSecondaryConnection();
        }
        @Override
        public Connection3 getPrimaryConnection() {
            return delegate.getSourceMetadata();
        }
        public SqlDialect getDialect() {
            return delegate.getDialect();
        }
        @Override
        public ProtocolContext getProtocolContext(boolean create) throws Exception {
            return delegate.getProtocolContext(create);
        }
        public String getConnectionId() {
            return delegate.getConnectionId();
        }
        public String getDisplayName() {
            return delegate.getDisplayName();
        }
        public List<String> getCatalogs() {
            return delegate.getCatalogs();
        }
        @Override
        public String getProperty(String name) {
            // Passthrough always reads as false, so these queries are evaluated locally.
            if(StringUtils.equalsIgnoreCase("QueryPassthrough", name)) {
                //do not pass sys_ procedure queries through:
                return "false";
            }
            return delegate.getProperty(name);
        }
        @Override
        public boolean getBoolean(String setting, boolean b) {
            try {
                // A value that fails to parse yields the default.
                return StringUtils.parseBoolean(getProperty(setting), b);
            } catch (RuntimeException e) {
                //ignore
            }
            return b;
        }
        @Override
        public int getInt(String name, int defaultValue) {
            return delegate.getIntProperty(name, defaultValue);
        }
        @Override
        public Object getValue(ConnectionProperty2 connectionProperty) {
            return getSetting(connectionProperty);
        }
        @Override
        public String getString(ConnectionProperty2 connectionProperty, String orElse) {
            Object s = getSetting(connectionProperty);
            if(s instanceof String) {
                return (String) s;
            }
            if(s instanceof String[]) {
                // Array values are joined with commas for callers asking for a string.
                return StringUtils.join(",", (String[])s, true);
            }
            return orElse;
   
        }
        @Override
        public String[] getStrings(ConnectionProperty2 connectionProperty, String[] orElse) {
            Object s = getSetting(connectionProperty);
            if(s instanceof String[]) {
                return (String[]) s;
            }
            return orElse;
        }
        @Override
        public boolean getBoolean(ConnectionProperty2 connectionProperty, boolean orElse) {
            Object s = getSetting(connectionProperty);
            if(s instanceof Boolean) {
                return (Boolean) s;
            }
            return orElse;
        }
        @Override
        public int getInt(ConnectionProperty2 connectionProperty, int orElse) {
            Object s = getSetting(connectionProperty);
            if(s instanceof Integer) {
                return (Integer) s;
            }
            return orElse;
        }
        public String getQueryId() {
            return queryId;
        }
        public String getSessionId() {
            return delegate.getSessionId();
        }
        @Override
        public StatementCache getStatementCache() {
            return null;
        }
        @Override
        public ConverterRegistry getInputConverters() {
            return delegate.getReadConverters();
        }
        @Override
        public ConverterRegistry getOutputConverters() {
            return delegate.getWriteConverters();
        }
        @Override
        public ConverterRegistry getDefaultConverters() {
            return delegate.getParameterConverters();
        }
        @Override
        public void setProperty(String key, String value) throws Exception {
            delegate.setValue(key, value);
        }
        @Override
        public EntityMetadata[] findTables(String catalog, String schema, String table) throws Exception {
            return delegate.getTables(catalog, schema, table);
        }
        @Override
        public EntityMetadata[] findViews(String catalog, String schema, String table) throws Exception {
            return delegate.getViews(catalog, schema, table);
        }
        @Override
        public ColumnSpec[] findColumns(String catalog, String schema, String table) throws Exception {
            return delegate.getColumns(catalog, schema, table);
        }
        @Override
        public Object getSetting(ConnectionProperty2 connectionProperty) {
            // Function resolution by the source is always reported as disabled, matching the
            // session options.
            if(connectionProperty == ConnectionProperty2.SourceResolvesFunctions) {
                return "Disable";
            }
            return delegate.getCapability(connectionProperty);
        }
        @Override
        public ColumnType getColumnType() {
            if(sessionOptions != null) {
                return sessionOptions;
            }
            // Built lazily once and cached for later calls.
            MetadataAccessor options = new MetadataAccessor(delegate, null, null);
            options.set(ConnectionProperty2.SourceResolvesFunctions, "Disable");
            sessionOptions = options;
            return sessionOptions;
        }
        @Override
        public ValueNormalizer getValueNormalizer() {
            return ValueNormalizer.of(ValueNormalizer.DEFAULT_RULES);
        }
        @Override
        public void applyOptions(SchemaOptions info) {
            delegate.applyOptions(info);
        }
        @Override
        public FunctionResolver getFunctions(AbstractDatabaseCatalog catalog) {
            // A null catalog gets the shared function table.
            return catalog == null ? functions : functions.forCatalog(catalog);
        }
        @Override
        public QueryRewriter2 getRewriter() throws Exception {
            return delegate.getRewriter();
        }
        @Override
        public ResultState getResultState() {
            return delegate.getResultState();
        }
        @Override
        public Logger4 getLogger() {
            return delegate.getLogger();
        }
        @Override
        public Object getService(Class interfaceInstance) {
            return delegate.getService(interfaceInstance);
        }

        public void register(Object service) {
            delegate.register(service);
        }
        @Override
        public void log(int level, LogCategory source, String component, Object... messages) {
            delegate.log(level, source, component, messages);
        }
        @Override
        public Hashtable<String, ColumnArrayMetadata> getColumnMetadata(AbstractDatabaseCatalog statement) throws Exception {
            return delegate.getColumnMetadata(statement);
        }
        @Override
        public SettingsReader getSettingsReader() {
            return delegate.getSettingsReader();
        }
        public int getTimeout() {
            return delegate.getTimeout();
        }
        @Override
        public Connection2 getConnection() {
            return delegate.getConnection();
        }
        @Override
        public void validate() throws ODataException {
            delegate.checkOpen();
        }
        @Override
        public BulkRowsManager getResultCache() {
            return delegate.getResultCache();
        }
        @Override
        public ProviderInfo getProviderInfo() {
            return delegate.getProviderInfo();
        }
        @Override
        public String getDriverName() {
            return delegate.getDriverName();
        }
        @Override
        public String getDataSourceName() {
            return delegate.getDataSourceName();
        }
        @Override
        public int getBatchSize() {
            return delegate.getBatchSize();
        }
        @Override
        public CatalogLookup lookup(AbstractDatabaseCatalog catalog) {
            return delegate.lookup(catalog);
        }
        @Override
        public String getCatalogName() {
            return delegate.getCatalogName();
        }
        @Override
        public String getSchemaName() {
            return delegate.getSchemaName();
        }
        @Override
        public List<String> listTableNames() {
            return delegate.listTableNames();
        }
        @Override
        public String lookupName(String source) {
            return delegate.lookupName(source);
        }
        void setMetadataOverride(Connection3 ctx) {
            metadataOverride = ctx;
        }
	};
	
	public class ScaleFunction extends AbstractFunction {
	    
        public ScaleFunction() {
            super("_EF_GET_SCALE_", Types.INTEGER, 1, 1);
        }

        @Override
        public Object evaluate(AbstractContext context, Object[] parsedArgs) throws Exception {
            checkArgs(parsedArgs);
    
            // Null input gives scale 0; other input is converted to int with 0 as fallback.
            if(isNullValue(parsedArgs[0])) {
                return 0;
            }
            return Integer.valueOf(FormatUtil.toInt(parsedArgs[0], 0));
        }

	}
	
	public class DataTypeFunction extends AbstractFunction {
	    
	    public DataTypeFunction() {
	        super("_EF_DATA_TYPE_",Types.VARCHAR, 1, 1);
	    }

        @Override
        public Object evaluate(AbstractContext context, Object[] parsedArgs) throws Exception {
            checkArgs(parsedArgs);
    
            if(isNullValue(parsedArgs[0])) {
                return "varchar";
            }
    
            // Maps a java.sql.Types code to a type name; unknown codes and null give varchar.
            switch (FormatUtil.toInt(parsedArgs[0], Types.VARCHAR)) {
            case Types.INTEGER:
                return "int";
            case Types.VARCHAR:
                return "varchar";
            case Types.BOOLEAN:
                return "bool";
            case Types.DATE:
                return "date";
            case Types.DECIMAL:
                return "decimal";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                return "datetime";
            case Types.SMALLINT:
                return "smallint";
            case Types.BIGINT:
                return "bigint";
            case Types.TINYINT:
                return "tinyint";
            case Types.BINARY:
                return "binary";
            case Types.FLOAT:
                return "float";
            case Types.DOUBLE:
                return "real";
            
            //special handling for uuid:
            case 66647:
                return "uuid";
            default:
                return "varchar";
            }
        }

	}
}
