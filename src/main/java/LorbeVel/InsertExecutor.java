package LorbeVel;

import java.util.List;
import java.util.Vector;

/**
 * Executes INSERT statements in one of four modes chosen by resolveMode: direct, through a
 * temporary table, through the batch manager, or one statement per row.
 */
public class InsertExecutor extends Executor {

	public InsertExecutor() {
		// Starts in direct mode; prepare replaces this with resolveMode once the connection is not
		// disabled.
		mode = 0;
		optimizationSetting = ConnectionProperty2.InsertOptimizationBehavior;
	}

	@Override
	public void initialize() throws Exception {
		super.initialize();
		// When set, the batched, temp-table and per-row paths fall back to building column types
		// from the inserted values if the table's columns cannot be read.
		insertWithoutCreate = connection.getBooleanOption(ConnectionProperty2.SupportInsertWithoutCreateTable, false);

		String[] estKeys = connection.getArrayProperty(ConnectionProperty2.OptimizationEtc, null);
		if (StringUtils.matches(estKeys, "PreBuildBatchParameters"))
			preBuild = true;
	}

	@Override
	public void close() throws Exception {

		// Temporary table cleanup only applies when batching or transactions are on, and in this
		// class both return false.
		if ((isBatchEnabled() || isTransactional()) && dropTempTable) {

			BulkRowsManager resultCache = connection.getResultCache();

			TableName tempTable = getSecondaryTable();

			if (tempTable != null && resultCache.tableExists(tempTable))
				resultCache.dropTable(tempTable);

		}

		if (pendingResult != null) {
			// Errors from closing the held result are ignored so that super.close still runs.
			try { pendingResult.close(); } catch (Exception cx) {}
			pendingResult = null;
		}

		super.close();
	}

	@Override
	public ResultSet2 execute() throws Exception {

		// 0: direct, 1: through a temporary table, 3: batch manager, otherwise one statement per row.
		if (mode == 0)
			return executeDirect();

		else if (mode == 1)
			return executeViaTempTable();

		else if (mode == 3)
			return executeBatched();

		else
			return executeRows();
	}

	/**
	 * Runs the statement as one query. The query is built once and reused while both command
	 * and cachedResult are set.
	 */
	protected ResultSet2 executeDirect() throws Exception {

		Connection3 delegate = connection.getSourceMetadata();

		ResultSet2 rows = null;

		try {

			if (command == null || cachedResult == null) {

				table = resolveTable();

				QueryRef request = new QueryRef(statement, flags, null, Integer.valueOf(options));
				command = prepare(delegate, request);
			}

			rows = delegate.execute(command, parameters, options);
		} catch (Exception x) {

			// The error row is written only when UpdateLastResultInfo is on and the statement is
			// outside a batch or transaction. The original exception is rethrown in every case.
			if (connection.getBoolean("UpdateLastResultInfo", false) && !isBatchEnabled() && !isTransactional()) {

				// Add information about the error.
				BulkRowsManager resultCache = connection.getResultCache();

				clearResults();

				// The row is padded with nulls up to the results table width, so the five fixed
				// fields must come first in the same order that postProcess writes them.
				int fieldCount = resultCache.getResultColumns().size();

				Vector<Object> row = new Vector<Object>();
				row.add(Boolean.FALSE.toString());
				row.add(null);
				row.add(StringUtils.describe(x));
				row.add(null);
				row.add("0");

				while (row.size() < fieldCount)
					row.add(null);

				resultCache.updateRows(BulkRowsManager.lastResultInfo, row);
			}

			throw x;

		} finally {

			// This cleanup sits in finally, so the temporary table is dropped on success and on
			// failure.
			if (dropTempTable && (isBatchEnabled() || isTransactional())) {

				BulkRowsManager resultCache = connection.getResultCache();

				TableName tempTable = getSecondaryTable();

				if (tempTable != null && resultCache.tableExists(tempTable))
					resultCache.dropTable(tempTable);

			}

		}

		try {
			// If cache eviction throws, the rows already fetched are closed before rethrowing so
			// the result set is not left open.
			refreshCache();
		} catch (Exception x) {

			if (rows != null) {

				try {
					rows.close();
				} catch (Exception cx) {
				}

			}

			throw x;
		}

		return rows;
	}

	@Override
	protected void flush() throws Exception {

		// Reset the results table after a flush.
		if (clearOnFlush && (isBatchEnabled() || isTransactional()))
			clearResults();

		super.flush();
	}

	@Override
	protected void prepareTable() throws Exception {

		if (!connection.isQueryPassthrough())
			resolveTable();
	}

	@Override
	public void prepare() throws Exception {

		if (!connection.isQueryPassthrough()) {

			resolveTable();

			// Columns are reloaded only when normalization changed the statement, because the
			// rewrite may alter which columns are targeted.
			if (normalizeValues())
				table = resolveTable();

			if (!connection.getBoolean(ConnectionProperty2.FlexibleSchema, false) && checkCapabilities)
				checkTableCapabilities();

			String[] colFlags = connection.getArrayProperty(ConnectionProperty2.ValidateInsertColumns, null);

			if (!connection.getBoolean(ConnectionProperty2.FlexibleSchema, false) && colFlags != null && colFlags.length > 0)
				checkColumnFlags(statement.getInsertStatement(), getColumns(getContext()), colFlags);

			// The mode is picked last, after normalization has settled the value rows it counts.
			mode = resolveMode();
		}

	}

	@Override
	public void validate() throws Exception {
		super.validate();

		if (checkPermissions && statement.getInsertStatement() != null)
			checkPermission(2, "INSERT");

		if (!connection.isQueryPassthrough()) {

			validateTarget();

			// Batch execution is accepted only in bulk mode, meaning General batch mode or a
			// statement tagged BULK_INSERT.
			if (isBatchEnabled() && !isBulkMode())
				throw ErrorFactory5.create(ErrorCategory.STMT, "Batch operations are not supported.");
		}

	}

	/**
	 * Records the result state and optionally writes one success row per inserted row. It returns
	 * a fresh cursor that carries only the update count.
	 */
	@Override
	protected ResultSet2 postProcess(ResultSet2 rows) throws Exception {
		rows = super.postProcess(rows);

		ResultState state = connection.getResultState();
		state.configure(table, statement, rows);

		if (connection.getBoolean("UpdateLastResultInfo", false) && !isBatchEnabled() && !isTransactional()) {

			clearResults();

			// Add information about the successful processing
			BulkRowsManager resultCache = connection.getResultCache();

			List<Parameters> payload = state.getRows();
			for (int i = 0, j = payload.size(); i < j; i++) {

				Parameters params = payload.get(i);

				Vector<Object> row = new Vector<Object>();
				row.add(Boolean.TRUE.toString());

				row.add(null);
				row.add(null);
				row.add(null);
				// Columns 0 to 4 are fixed: success, two nulls, a null error message and the
				// index. Values for the result columns start at index 5.
				row.add(state.getIndex() + "");

				List<ColumnSpec> resultColumns = resultCache.getResultColumns();

				for (int k = 5; k < resultColumns.size(); k++) {
					row.add(params.getValue(resultColumns.get(k).getColumn()));
				}

				resultCache.updateRows(BulkRowsManager.lastResultInfo, row);
			}
		}

		int rowsAffected = rows.getUpdateCount();

		// When flag 0x20 is set, the state's closer is kept as pendingResult and released in
		// close. Otherwise the rows are closed here.
		if ((options & 0x20) > 0)
			pendingResult = state.getCloser();
		else
			rows.close();

		CacheResultSet cursor = new ResultSetCursor(rowsAffected, connection.getConverters());

		return cursor;
	}

	/**
	 * Returns true if any step changed the statement. The caller then reloads the columns.
	 */
	@Override
	public boolean normalizeValues() throws Exception {

		if (!connection.isQueryPassthrough()) {

			NormalizeHelper helper = new NormalizeHelper(connection);

			boolean enabled = connection.getBoolean("AllowNormalizeBitAsBool", false);
			if (enabled)
				helper.setColumnFormats(getColumns(getContext()));

			helper.processStatement(statement);

		}

		boolean dirty = rewriteNestedValues();

		String[] normalization = connection.getArrayProperty(ConnectionProperty2.NormalizationOptions, ValueNormalizer.DEFAULT);
		ValueNormalizer norm = ValueNormalizer.fromOptions(normalization);
		statement.applyNormalizer(norm, connection);

		dirty = dirty | norm.hasChanges();
		dirty = dirty | super.normalizeValues();

		if (statement.getQueryType() == QueryType.INSERT) {
			InsertStatement node = statement.getInsertStatement();

			// Column names are filled in from the table definition only when the INSERT lists no
			// columns and has no source query.
			if (!connection.getBoolean(ConnectionProperty2.FlexibleSchema, false) && node.createItems().size() == 0 && node.getSource() == null) {
				boolean result = populateValues(node, getContext(), table);
				dirty = dirty | result;
			}
		}

		return dirty;
	}

	protected boolean isBatchEnabled() {
		return false;
	}

	/** Binds the executor to the statement it runs; its table and columns are looked up again. */
	public void bindStatement(ExprParser statement) throws Exception {
		this.statement = statement;
		this.table = null;
		this.cachedColumns = null;
	}

	/** Fails when the statement names no table to write. */
	protected void validateTarget() throws Exception {
		if (resolveTable() == null || StringUtils.isBlank(table.getName()))
			throw ErrorFactory5.create(ErrorCategory.STMT, "The statement does not name the table it writes.");
	}

	protected TableName getSecondaryTable() {
		return null;
	}

	protected boolean isBulkMode() {
		if (StringUtils.sameText("General", connection.getOptionValue(ConnectionProperty2.BatchOperationMode)) || StringUtils.matches(connection.getStatementTag(statement.getNode()), "BULK_INSERT"))
			return true;

		return false;
	}

	protected boolean isTransactional() {
		return false;
	}

	protected String buildInsertSql(ColumnList<Column> columns, ColumnSpec[] cachedTable) throws Exception {

		Database dbh = Database.createDefault();

		String cols = dbh.buildSelectSql(columns);

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(dbh.buildValueSql(table)).append(" (").append(cols).append(") ");
		sql.append("SELECT ").append(cols).append(" FROM " + dbh.buildValueSql(ExpressionUtils.resolveName(table)));

		return sql.toString();
	}

	protected int resolveMode() throws Exception {

		// Batching forces direct mode. Otherwise the option named by optimizationSetting overrides
		// the automatic choice, and unknown values keep that choice.
		if (isBatchEnabled())
			return 0;

		int mode = chooseBatchStrategy(getContext(), statement.getNode());

		String override = connection.getOptionValue(optimizationSetting);

		if (!StringUtils.isBlank(override)) {

			if (StringUtils.sameText(override, "NONE"))
				mode = 0;

			else if (StringUtils.sameText(override, "BULK"))
				mode = 1;

			else if (StringUtils.sameText(override, "MULTIPLE"))
				mode = 2;

			else if (StringUtils.sameText(override, "BATCH_MANAGER"))
				mode = 3;
		}

		return mode;
	}

	/**
	 * Returns 0 (direct) for single-row or non-VALUES statements and for statements the engine
	 * reports as complete. It returns 3 in General batch mode, 1 in bulk mode, and 2 otherwise.
	 */
	protected int chooseBatchStrategy(Context context, Node statement) throws Exception {

		if (statement instanceof InsertStatement) {

			InsertStatement node = (InsertStatement) statement;

			// Don't batch a single row.
			if (node.getRows().size() <= 1)
				return 0;

			QueryRef query = new QueryRef(this.statement, flags, null, null);

			Cursor cursor = connection.getRewriter().rewriteQuery(query);

			// A statement the engine reports as complete is executed directly.
			if (CompletionStatus.Complete == cursor.getStatus()) {
				return 0;
			}

			if (StringUtils.sameText("General", connection.getOptionValue(ConnectionProperty2.BatchOperationMode)))
				return 3;

			else if (isBulkMode())
				return 1;

			return 2;
		}

		return 0;
	}

	protected void checkTableCapabilities() throws Exception {

		if (table == null) {
			return;
		}

		TableErrorCustomizer customizer = (TableErrorCustomizer) connection.getOptionObject(ConnectionProperty2.TableCapabilityErrorCustomizer);
		String customMessage = (customizer == null ? null : customizer.customize(connection, statement, statement.getOperation()));

		boolean updateView = connection.isOptionEnabled(ConnectionProperty2.AllowUpdateView);

		if (!updateView) {

			EntityMetadata[] views = findTables(getContext(), "VIEW");

			if (views != null && views.length > 0) {
				throw ErrorFactory5.create(ErrorCategory.STMT, appendMessage("Views cannot be inserted, updated or deleted.", customMessage));
			}

		}

		EntityMetadata[] tables = findTables(getContext(), "TABLE");

		// Per-table permission flags are checked only when exactly one table matches. A missing
		// flag counts as allowed.
		if (tables != null && tables.length == 1) {

			String actionText = null;
			String optionName = null;

			if (statement.getQueryType() == QueryType.INSERT) {
				optionName = "IsInsertable";
				actionText = "INSERT";
			} else if (statement.getQueryType() == QueryType.UPDATE) {
				optionName = "IsUpdateable";
				actionText = "UPDATE";
			} else if (statement.getQueryType() == QueryType.DELETE) {
				optionName = "IsDeletable";
				actionText = "DELETE";
			} else if (statement.getQueryType() == QueryType.UPSERT) {
				optionName = "IsUpsertable";
				actionText = "UPSERT";
			}

			if (optionName != null && !StringUtils.toBoolean(tables[0].getProperty(optionName), true)) {
				throw ErrorFactory5.create(ErrorCategory.STMT, appendMessage(StringUtils.format("Unable to perform '{0}' operation on '{1}' table.", new String[] { actionText, table.getName() }), customMessage));
			}

		}

	}

	/**
	 * A blank base message becomes a generic text, and the custom text is appended after a single
	 * space.
	 */
	private String appendMessage(String message, String custom) {

		if (StringUtils.isBlank(message))
			message = "An unknown exception occurred.";

		message = message.trim();

		if (StringUtils.isBlank(custom))
			return message;

		custom = custom.trim();

		return message + " " + custom;
	}

	/**
	 * A batchSize of 0 means not yet loaded, so the lookup runs again while it stays 0.
	 */
	protected int getBatchSize() {
		if (batchSize == 0)
			batchSize = BatchQueryUtil.getInsertUpdateFlags(connection, 1);

		return batchSize;
	}

	@Override
	protected ColumnSpec[] getColumns(Context context) throws Exception {

		// The columns are cached for the life of the executor, so later changes to table are not
		// seen.
		if (cachedColumns == null)
			cachedColumns = context.getColumns(table.getPrefix(), table.getSuffix(), table.getName());

		return cachedColumns;
	}

	/**
	 * Rebuilds the SQL text from the parsed node, binds the arguments if there are any, and
	 * prepares a new query each call. This overwrites command.
	 */
	protected ResultSet2 executeWithParams(Sql statement, ParamList arguments) throws Exception {
		Node node = statement.getStatement();

		statement = Sql.of(Database.createDefault().buildStatementSql(node));

		statement.parse();

		Connection3 delegate = connection.getSourceMetadata();

		// The arguments, if there are any, are bound to the query the handle is made for.
		command = prepare(delegate, arguments != null && arguments.size() > 0 ? new QueryRef(statement, arguments) : new QueryRef(statement, flags, null, null));

		return delegate.execute(command, arguments, options);
	}

	protected void clearResults() throws Exception {
		setResults((ColumnSpec[]) null);
	}

	protected void setResults(ColumnSpec[] columns) throws Exception {
		BulkRowsManager resultCache = connection.getResultCache();

		if (resultCache.tableExists(BulkRowsManager.lastResultInfo))
			resultCache.dropTable(BulkRowsManager.lastResultInfo);

		if (columns == null)
			resultCache.createResultsTable();
		else
			resultCache.createResultsTableWith(columns);

	}

	/**
	 * The statement writes one status row per batch entry into the results table. The first failed
	 * row is thrown as a BULK error; otherwise the counts are summed.
	 */
	protected CacheResultSet executeBatchInsert(Sql statement, ParamList arguments) throws Exception {
		clearResults();

		executeWithParams(statement, arguments);

		int count = 0;

		ResultReader resultTable = connection.getResultCache().openCursor(BulkRowsManager.lastResultInfo);

		int success = resultTable.columnIndex("Success");
		int rowsAffected = resultTable.columnIndex("AffectedRows");
		int message = resultTable.columnIndex("ErrorMessage");
		int errorCode = resultTable.columnIndex("ErrorStatusCode");

		while (resultTable.next()) {

			int affected = StringUtils.toInt(resultTable.getValue(rowsAffected), 1);

			boolean result = StringUtils.toBoolean(resultTable.getValue(success), false);

			if (!result) {

				String code = StringUtils.valueOrDefault(resultTable.getValue(errorCode), "BatchException");

				String err = resultTable.getValue(message);

				throw ErrorFactory5.create(new DataSourceException.Builder().category(ErrorCategory.BULK).message(StringUtils.isBlank(err) ? "An unknown exception occurred." : err).property("exception.code", code).build());
			}

			// A negative affected count is counted as 1. Example: rows reporting 2, -1 and 3 give
			// a total of 6.
			count = count + (affected >= 0 ? affected : 1);
		}

		return new ResultSetCursor(count, connection.getConverters());
	}

	protected EntityMetadata[] findTables(Context context, String type) throws Exception {

		if (table == null)
			return null;

		// A blank prefix or suffix falls back to the connection default, and an empty default
		// becomes null.
		String calcPrefix = null;
		if (!StringUtils.isBlank(table.getPrefix()))
			calcPrefix = table.getPrefix();
		else {
			calcPrefix = connection.getDefaultCatalog();
			if (calcPrefix != null && calcPrefix.length() == 0)
				calcPrefix = null;
		}

		String calcSuffix = null;
		if (!StringUtils.isBlank(table.getSuffix()))
			calcSuffix = table.getSuffix();
		else {
			calcSuffix = connection.getDefaultSchema();
			if (calcSuffix != null && calcSuffix.length() == 0)
				calcSuffix = null;
		}

		if (StringUtils.sameText(type, "TABLE"))
			return context.getTables(calcPrefix, calcSuffix, table.getName());
		else
			return context.getViews(calcPrefix, calcSuffix, table.getName());
	}

	protected boolean rewriteNestedValues() throws Exception {
		boolean dirty = false;

		Node node = statement.getNode();
		if (node instanceof InsertStatement) {
			InsertStatement values = (InsertStatement) node;

			// Only a source query without select items is rewritten. The statement counts as
			// changed only if the filtered query has items.
			if (values.getSource() != null && !values.getSource().hasBody()) {

				Sql nested = SqlRewriter.applyFilter(new ExprParser(values.getSource()), this);
				dirty = nested.getQuery().hasBody();
				if (dirty)
					((InsertStatement) statement.getNode()).setSource(nested.getQuery());
			}
		}

		return dirty;
	}

	protected ColumnSpec[] cachedColumns;
	protected int batchSize = 0;
	protected int mode;

	protected ConnectionProperty2 optimizationSetting;

	protected boolean preBuild = false;
	protected boolean insertWithoutCreate = false;

	protected ResultSet2 pendingResult;

	/** Whether the temporary table of a batched or transactional run is dropped when it ends. */
	protected boolean dropTempTable;
	/** Whether the results table is emptied when a batched or transactional run is flushed. */
	protected boolean clearOnFlush;
	/** Whether prepare checks that the table may be written (views, per-table flags). */
	protected boolean checkCapabilities = true;
	/** The result of the last direct run; while it and command are set the prepared query is reused. */
	protected ResultSet2 cachedResult;

	protected CacheResultSet executeBatched() throws Exception {

		// The batch runs on the data source, when it takes batches.
		Connection3 source = connection.getSourceMetadata();
		if (!(source instanceof BatchOperations))
			throw ErrorFactory5.create(ErrorCategory.STMT, "Batch operations are not supported.");
		BatchOperations executor = (BatchOperations) source;

		InsertStatement node = statement.getInsertStatement();

		ColumnList itemList = node.createItems();

		ColumnSpec[] cachedTable = null;

		try {
			// If the real columns cannot be read, the column types are guessed from the values
			// when insertWithoutCreate is set. If that also fails, the first error is thrown.
			cachedTable = getColumns(getContext());
		} catch (Exception x) {

			if (!insertWithoutCreate)
				throw x;

			try {
				cachedTable = buildColumns(node.createItems());
			} catch (Exception x2) {
				throw x;
			}

		}

		// Parameter j takes its type from cachedTable[j], so the matched columns must line up with
		// the item list. A name with no match shifts the later entries.
		cachedTable = matchColumns(itemList, cachedTable);

		// Prepare a statement for parameterization.
		ColumnList rows = node.getRows();

		StringBuilder sb = new StringBuilder();

		Database dbh = Database.createDefault();

		// Builds the parameterized form, for example INSERT INTO t (a, b) VALUES (@p0, @p1).
		sb.append(ConfigLoader.toKeyword(statement.getQueryType())).append(" INTO ").append(dbh.buildValueSql(table)).append(" (").append(dbh.buildSelectSql(itemList)).append(") VALUES (");

		for (int i = 0; i < itemList.size(); i++) {

			if (i != 0)
				sb.append(", ");

			sb.append("@p" + i);
		}

		sb.append(")");

		ExprParser sql = ExprParser.parse(sb.toString());

		int updateCount = 0;

		for (int i = 0, len = rows.size(); i < len; i++) {

			ParamList row = new ParamList(len);
			Expression2[] values = (Expression2[]) rows.get(i);

			for (int j = 0; j < values.length; j++) {

				Value value = ExpressionUtils.evaluate(values[j], connection);

				if (value.getValueType() == ValueType.NULL)
					row.add(new Param("@p" + j, cachedTable[j].getDataType(), null));
				else
					row.add(new Param("@p" + j, cachedTable[j].getDataType(), value.getValue()));
			}

			// The query is prepared once and then reused for every row.
			if (command == null)
				command = prepare(source, new QueryRef(sql, flags, null, null));

			executor.addBatchWithParams(command, sql, row);

			// Each processed row is nulled and then the whole list is cleared, so the statement's
			// value rows are gone after this runs.
			rows.set(i, null);
			if (preBuild)
				row.clear();
		}

		rows.clear();

		try {

			int[] results = executor.executeBatch();

			if (results != null) {

				for (int i = 0, j = results.length; i < j; i++) {

					Exception err = executor.getError(i);

					// The first per-entry error is thrown and the counts after it are discarded.
					// The executor is closed in every case.
					if (err != null)
						throw err;

					updateCount = updateCount + results[i];
				}

			}
		} finally {
			executor.close();
		}

		return new ResultSetCursor(updateCount, connection.getConverters());
	}

	/**
	 * The target table itself is used as the temporary table. It is created, filled through the
	 * bulk writer, copied with INSERT ... SELECT, and always dropped in finally.
	 */
	private CacheResultSet executeViaTempTable() throws Exception {
		InsertStatement node = statement.getInsertStatement();

		TableName tempTable = table;

		ColumnList itemList = node.createItems();

		BulkRowsManager resultCache = connection.getResultCache();

		ColumnSpec[] cachedTable = null;

		try {

			cachedTable = getColumns(getContext());
		} catch (Exception x) {

			if (!insertWithoutCreate)
				throw x;

			try {
				cachedTable = buildColumns(itemList);
			} catch (Exception x2) {
				throw x;
			}

		}

		try {

			BulkTable tableDef = resultCache.createTable(tempTable, matchColumns(itemList, cachedTable));

			// The value rows go into the temporary table in column order.
			for (Object row : node.getRows()) {
				Vector<Object> values = new Vector<Object>();
				for (Expression2 value : (Expression2[]) row)
					values.add(ExpressionUtils.evaluate(value, connection).getValue());
				tableDef.addRows(values);
			}

			Sql sql = Sql.of(buildInsertSql(itemList, null));

			return executeBatchInsert(sql, null);
		} finally {

			resultCache.dropTable(tempTable);

			resultCache.onClose();
		}

	}

	private CacheResultSet executeRows() throws Exception {
		// Execute the statement once per row.

		InsertStatement node = statement.getInsertStatement();

		ColumnList itemList = node.createItems();

		ColumnSpec[] cachedTable = null;

		try {
			cachedTable = getColumns(getContext());
			// Unlike the other modes, a matching failure here also triggers the fallback to
			// columns built from the values.
			cachedTable = matchColumns(itemList, cachedTable);
		} catch (Exception x) {

			if (!insertWithoutCreate)
				throw x;

			try {
				cachedTable = buildColumns(itemList);
			} catch (Exception x2) {
				throw x;
			}

		}

		// Prepare a statement for parameterization.
		ColumnList rows = node.getRows();

		StringBuilder sb = new StringBuilder();

		Database dbh = Database.createDefault();

		sb.append(ConfigLoader.toKeyword(statement.getQueryType())).append(" INTO ").append(dbh.buildValueSql(table)).append(" (").append(dbh.buildSelectSql(itemList)).append(") VALUES (");

		for (int i = 0; i < itemList.size(); i++) {

			if (i != 0)
				sb.append(", ");

			sb.append("@p" + i);
		}

		sb.append(")");

		int updateCount = 0;

		for (int i = 0; i < rows.size(); i++) {

			Expression2[] values = (Expression2[]) rows.get(i);

			ParamList row = new ParamList();

			for (int k = 0; k < values.length; k++) {

				Value value = ExpressionUtils.evaluate(values[k], connection);

				if (value.getValueType() == ValueType.NULL)
					row.add(new Param("@p" + k, cachedTable[k].getDataType(), null));
				else
					row.add(new Param("@p" + k, cachedTable[k].getDataType(), value.getValue()));
			}

			ResultSet2 result = null;

			try {

				// Each row is sent as a separate statement. Every result is closed even when
				// executeWithParams or the count read fails.
				result = executeWithParams(Sql.of(sb.toString()), row);

				updateCount = updateCount + result.getUpdateCount();
			} finally {
				if (result != null)
					result.close();
			}

		}

		return new ResultSetCursor(updateCount, connection.getConverters());
	}

	protected ColumnSpec[] matchColumns(ColumnList<Column> itemList, ColumnSpec[] cachedTable) {
		// With FlexibleSchema on, every item is kept with its own type. Otherwise only items whose
		// name matches a table column are kept, in item order, and a name matching several columns
		// adds each one.
		boolean autoMapAllColumns = connection.getBooleanOption(ConnectionProperty2.FlexibleSchema, false);

		ColumnArrayMetadata outList = new ColumnArrayMetadata();

		for (Column item : itemList) {

			if (!autoMapAllColumns) {

				for (ColumnSpec col : cachedTable) {

					if (!StringUtils.sameText(item.getName(), col.getColumn()))
						continue;

					outList.add(col);
				}

			} else {

				outList.add(new ColumnSpec(item.getName(), item.getDataType()));

			}

		}

		return outList.toArray();
	}

	private ColumnSpec[] buildColumns(ColumnList<Column> itemList) throws Exception {
		ColumnArrayMetadata cols = new ColumnArrayMetadata();
		TypeMapper3 f = connection.getTypeMapper();

		for (int i = 0; i < itemList.size(); i += 1) {
			Column item = itemList.get(i);
			Value value = item.getExpression().getValue();

			String prefix = item.getTableName();
			String suffix = item.getTableName();
			String column = item.getName();

			cols.add(new ColumnSpec(prefix, suffix, column, column, value.getType(), f.getCount(value.getType())));
		}

		return cols.toArray();
	}

	private void refreshCache() throws ConnectorException {
		try {

			ServiceHolder holder = connection.getServices().getService(ServiceHolder.class);

			if (holder != null)
				holder.evict(MetadataCache.normalizeName(table.getName()));
		} catch (Exception x) {
			connection.log(4, LogCategory.CACHE, LogFormatter.format("Cache failed: {0}", new Object[] { StringUtils.describe(x) }));
		}
	}

	protected static void checkColumnFlags(InsertStatement values, ColumnSpec[] fields, String[] options) throws Exception {
		if (values == null || fields == null)
			return;

		// Each check runs only when its name appears in the options.
		boolean checkReadOnly = StringUtils.indexOf(options, "ReadOnly") > -1;
		boolean checkNullable = StringUtils.indexOf(options, "Nullable") > -1;
		boolean checkExists = StringUtils.indexOf(options, "NotExists") > -1;
		boolean checkInsertable = StringUtils.indexOf(options, "IsInsertable") > -1;

		for (Column col : values.createItems()) {

			boolean found = false;

			for (ColumnSpec field : fields) {

				if (!StringUtils.sameText(col.getName(), field.getColumn()))
					continue;

				found = true;

				if (checkReadOnly && field.isCaseSensitive())
					throw ErrorFactory5.create(ErrorCategory.STMT, "Column [{0}] could not be inserted. This column is read-only.", new Object[] { col.getName() });

				if (checkNullable && !field.isSearchable()) {
					Expression2 expr = col.getExpression();
					if (expr != null && expr.isConstant() && expr.getValue() == Value.nullValue())
						throw ErrorFactory5.create(ErrorCategory.STMT, "Column [{0}] could not be inserted. This column can`t be null.", new Object[] { col.getName() });
				}

				if (checkInsertable) {

					String val = field.lookup("IsInsertable");
					// A blank IsInsertable value does not block the insert; only an explicit false
					// does.
					if (!StringUtils.isBlank(val) && !StringUtils.toBoolean(val, false)) {
						throw ErrorFactory5.create(ErrorCategory.STMT, "Column [{0}] could not be {1}. This column is not {2}.", new Object[] { col.getName(), "inserted", "Insertable" });
					}
				}
			}

			if (checkExists && !found)
				throw ErrorFactory5.create(ErrorCategory.STMT, "Column [{0}] could not be inserted. This column doesn't exist.", new Object[] { col.getName() });

		}

	}

	protected static boolean isWritable(ColumnSpec col) {
		return !col.isReadOnly() && !col.isCaseSensitive();
	}

	protected boolean populateRow(InsertStatement statement) throws Exception {
		return populateValues(statement, getContext(), this.table);
	}

	/**
	 * Fills the column list from the table's writable columns. It returns true when columns were
	 * added and false when the first row is empty.
	 */
	public static boolean populateValues(InsertStatement statement, Context context, TableName table) throws Exception {
		boolean ordered = true;

		ColumnList rowList = statement.getRows();

		// Every row must have the width of the first row. Multi-row inserts are not mapped by
		// position, so their column refs get null values.
		if (rowList.size() > 1) {
			int max = ((Expression2[]) rowList.get(0)).length;

			for (int i = 0; i < rowList.size(); i++) {

				Expression2[] cols = (Expression2[]) rowList.get(i);

				if (cols.length != max) {
					throw ErrorFactory5.create(ErrorCategory.STMT, "The number of columns for each row in a table value constructor must be the same.");
				}
			}

			ordered = false;
		}

		if (((Expression2[]) rowList.get(0)).length > 0) {

			ColumnList columnRefs = statement.createItems();

			Expression2[] values = statement.getRows().get(0);

			ColumnSpec[] fields = context.getColumns(table.getPrefix(), table.getSuffix(), table.getName());

			int index = 0;

			for (ColumnSpec col : fields) {

				if (!isWritable(col))
					continue;

				ColumnExpression value = null;

				if (ordered) {

					if (index < values.length)
						value = (ColumnExpression) values[index++];
				}

				columnRefs.add(new ColumnRef(col.getColumn(), value));
			}

			// Example: a table with 3 writable columns and 2 supplied values throws here.
			if (values.length != columnRefs.size()) {
				throw ErrorFactory5.create(ErrorCategory.STMT, "Column name or number of supplied values does not match table definition.");
			}

			return true;
		}

		return false;
	}
}
