package LorbeVel;

/**
 * Access to a data source: its metadata (catalogs, schemas, tables, columns, procedures),
 * statements run through handles, and transactions. Implementations may wrap another one,
 * which getDelegate returns.
 *
 * The other names some callers and implementations use for the same operations are default
 * methods that call the operation.
 */
public interface Connection3 {

	boolean isValid() throws Exception;

	void setAutoCommit(boolean autoCommit) throws Exception;

	void begin() throws Exception;

	void commit() throws Exception;

	void rollback() throws Exception;

	void setIsolationLevel(int level) throws Exception;

	/** Readies the source before its first use. */
	void prepare() throws Exception;

	Catalog[] getCatalogs() throws Exception;

	Schema[] getSchemas(String catalog) throws Exception;

	EntityMetadata[] getTables(String catalog, String schema, String table, String[] types) throws Exception;

	ColumnSpec[] getColumns(String catalog, String schema, String table, String column) throws Exception;

	EntityMetadata[] getViews(String catalog, String schema, String view) throws Exception;

	PseudoColumn[] getPseudoColumns(String catalog, String schema, String table, int type) throws Exception;

	Index[] getIndexes(String catalog, String schema, String table) throws Exception;

	Procedure[] getProcedures(String catalog, String schema, String procedure) throws Exception;

	Parameter2[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception;

	Procedure[] getFunctions(String catalog, String schema, String function) throws Exception;

	Parameter2[] getFunctionParameters(String catalog, String schema, String function) throws Exception;

	/** Creates the handle a query is run through. */
	ResultHandle createStatement(QueryRef query) throws Exception;

	/** Works out the result of a statement (columns, update count) before it is run. */
	StatementResult preprocess(ResultHandle statement) throws Exception;

	ResultSet2 execute(ResultHandle statement, ParamList params, int flags) throws Exception;

	void closeStatement(ResultHandle statement) throws Exception;

	/** Drops the state kept between statements. */
	void reset() throws Exception;

	void open() throws Exception;

	void close() throws Exception;

	/** The source this one wraps, or null. */
	Connection3 getDelegate() throws Exception;

	// ---- other names of the operations above

	default boolean isReady() throws Exception {
		return isValid();
	}

	default void setEnabled(boolean autoCommit) throws Exception {
		setAutoCommit(autoCommit);
	}

	default void beginTransaction() throws Exception {
		begin();
	}

	default void flushBuffer() throws Exception {
		begin();
	}

	default void commitTransaction() throws Exception {
		commit();
	}

	default void closeStream() throws Exception {
		commit();
	}

	default void rollbackTransaction() throws Exception {
		rollback();
	}

	default void resetState() throws Exception {
		rollback();
	}

	default void setTransactionIsolation(int level) throws Exception {
		setIsolationLevel(level);
	}

	default void setTimeout(int level) throws Exception {
		setIsolationLevel(level);
	}

	default void init() throws Exception {
		prepare();
	}

	default Catalog[] getColumns() throws Exception {
		return getCatalogs();
	}

	default Schema[] getSchemas2(String catalog) throws Exception {
		return getSchemas(catalog);
	}

	default EntityMetadata[] getTableInfo(String catalog, String schema, String table, String[] types) throws Exception {
		return getTables(catalog, schema, table, types);
	}

	default EntityMetadata[] getTables2(String catalog, String schema, String table, String[] types) throws Exception {
		return getTables(catalog, schema, table, types);
	}

	default ColumnSpec[] getColumnSpecs(String catalog, String schema, String table, String column) throws Exception {
		return getColumns(catalog, schema, table, column);
	}

	default ColumnSpec[] getColumns3(String catalog, String schema, String table, String column) throws Exception {
		return getColumns(catalog, schema, table, column);
	}

	default Index[] getIndexInfo(String catalog, String schema, String table) throws Exception {
		return getIndexes(catalog, schema, table);
	}

	default Index[] getIndexes2(String catalog, String schema, String table) throws Exception {
		return getIndexes(catalog, schema, table);
	}

	default Procedure[] getProcedureList(String catalog, String schema, String procedure) throws Exception {
		return getProcedures(catalog, schema, procedure);
	}

	default Procedure[] getProcedures2(String catalog, String schema, String procedure) throws Exception {
		return getProcedures(catalog, schema, procedure);
	}

	default Procedure[] getFunctions2(String catalog, String schema, String function) throws Exception {
		return getFunctions(catalog, schema, function);
	}

	default Parameter2[] getProcedureParams(String catalog, String schema, String procedure) throws Exception {
		return getProcedureParameters(catalog, schema, procedure);
	}

	default Parameter2[] getProcedureParameters2(String catalog, String schema, String procedure) throws Exception {
		return getProcedureParameters(catalog, schema, procedure);
	}

	default Parameter2[] getFunctionParams(String catalog, String schema, String function) throws Exception {
		return getFunctionParameters(catalog, schema, function);
	}

	default Parameter2[] getFunctionParameters2(String catalog, String schema, String function) throws Exception {
		return getFunctionParameters(catalog, schema, function);
	}

	default ResultHandle createQuery(QueryRef query) throws Exception {
		return createStatement(query);
	}

	default ResultHandle createCommand(QueryRef query) throws Exception {
		return createStatement(query);
	}

	default ResultHandle prepare(QueryRef query) throws Exception {
		return createStatement(query);
	}

	default ResultHandle prepareQuery(QueryRef query) throws Exception {
		return createStatement(query);
	}

	default StatementResult getResult(ResultHandle statement) throws Exception {
		return preprocess(statement);
	}

	default StatementResult executeStatement(ResultHandle statement) throws Exception {
		return preprocess(statement);
	}

	default StatementResult prepareResult(ResultHandle statement) throws Exception {
		return preprocess(statement);
	}

	default ResultSet2 executeQuery(ResultHandle statement, ParamList params, int flags) throws Exception {
		return execute(statement, params, flags);
	}

	default ResultSet2 open(ResultHandle statement, ParamList params, int flags) throws Exception {
		return execute(statement, params, flags);
	}

	default void releaseStatement(ResultHandle statement) throws Exception {
		closeStatement(statement);
	}

	default void releaseCommand(ResultHandle statement) throws Exception {
		closeStatement(statement);
	}

	default void releaseResources() throws Exception {
		reset();
	}

	default void connect() throws Exception {
		open();
	}

	default void disconnect() throws Exception {
		close();
	}

	default void end() throws Exception {
		close();
	}

	default Connection3 getChildConnection() throws Exception {
		return getDelegate();
	}
}
