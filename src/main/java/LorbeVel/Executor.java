package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the statement executors: holds the connection, the parsed statement, its parameters and
 * the handle it runs through, and runs one statement through initialize, validate, prepare,
 * execute and postProcess.
 */
abstract class Executor {
	/** Permission bit of statements that change tables (CREATE, DROP, TRUNCATE). */
	static final int PERMISSION_DDL = 1;
	/** Permission bits of the statements that write rows, and of SELECT INTO. */
	static final int PERMISSION_INSERT = 2;
	static final int PERMISSION_UPDATE = 4;
	static final int PERMISSION_UPSERT = 8;
	static final int PERMISSION_DELETE = 16;
	static final int PERMISSION_SELECT_INTO = 512;
	/** Permission bit of statements that write schema files. */
	static final int PERMISSION_CREATE_SCHEMA = 2048;

	protected Connection2 connection;
	/** The parsed statement this executor runs. */
	protected ExprParser statement;
	/** The kind of statement, as given to the QueryRef the statement runs through. */
	protected int flags;
	/** The flags the handle is executed with. */
	protected int options;
	protected ParamList parameters;
	/** The handle the statement runs through, once prepared. */
	protected ResultHandle command;
	/** The table the statement writes, once resolved. */
	protected Expression table;
	/** The tables the statement reads, with their columns, by lower-case name. */
	protected Hashtable<String, ColumnArrayMetadata> tableMap;
	protected boolean checkPermissions = true;
	protected int timeout;
	/** Whether trace lines are written (the connection logs at level 3 or more). */
	protected boolean traceEnabled;
	private boolean initialized;
	private boolean prepared;
	/** True while a statement prepares itself (analyze, validate, initialize). */
	protected boolean preparing;
	/** Active while the statement only prepares itself: then it is not run. */
	protected final RunMode runMode = new RunMode();
	/** The data source the statement runs on: the connection's source metadata. */
	protected Connection3 dataSource;
	/** Whether a query is answered from the cache alone (the connection's Offline setting). */
	protected boolean readFromCache;
	/** The parameters of the procedure a query calls through its FROM function; null for none. */
	protected ParamList procedureParameters;

	/** Binds the executor to its connection and statement; done once before it runs. */
	void init(Connection2 connection, int flags, ExprParser statement) {
		this.connection = connection;
		this.flags = flags;
		this.statement = statement;
		this.traceEnabled = connection.getLogLevel() >= 3;
		this.dataSource = connection.getSourceMetadata();
		this.readFromCache = connection.getBoolean("Offline", false);
	}

	/**
	 * Runs the statement with the given parameters (null keeps the ones set before) and returns
	 * its result.
	 */
	public ResultSet2 execute(ParamList params) throws Exception {
		if (params != null)
			this.parameters = params;
		if (!initialized) {
			initialize();
			initialized = true;
		}
		validate();
		validateOptions();
		prepare();
		afterPrepare();
		SessionToken session = SessionRegistry.start(this);
		ResultSet2 result = null;
		try {
			result = postProcess(execute());
		} finally {
			SessionRegistry.finish(session, result == null ? 0 : result.getUpdateCount());
		}
		return result;
	}

	/** Runs the prepared statement; by default its result is the one buildCachedResult builds. */
	public ResultSet2 execute() throws Exception {
		return buildCachedResult();
	}

	/** Builds the result of the statement; a statement that builds none here gives null. */
	public ResultSet2 buildCachedResult() throws Exception {
		return null;
	}

	/** Checks the flags the statement runs with, after validate. */
	protected void validateOptions() throws Exception {
	}

	/** Done after prepare, before the statement runs. */
	public void afterPrepare() throws Exception {
	}

	/** Prepares the statement again on its data source, opened anew. */
	protected void reprepare() throws Exception {
		dataSource.open();
		prepare();
	}

	/**
	 * Readies the parsed statement before it is read, once: the rules are applied (analyze) and the
	 * columns of the table it reads are loaded.
	 */
	protected void prepareQuery() throws Exception {
		if (!prepared) {
			analyze();
			analyzeTables(statement);
			prepared = true;
		}
	}

	/** Goes on with the given statement in place of the parsed one. */
	public void applyQuery(ExprParser query) throws Exception {
		setRewrittenQuery(query);
	}

	/** The flags the statement runs with, as its handle is executed with them. */
	public int getFlags() {
		return options;
	}

	/** The flags the statement's results are read with. */
	public int getResultOptions() {
		return options;
	}

	/** The kind of statement, as the QueryRef it runs through takes it. */
	public int getExecutionContext() {
		return flags;
	}

	/** The resolver of the columns the query selects. */
	protected QueryResolver createQueryResolver(Connection2 connection, Node query) throws Exception {
		return new QueryResolver(connection, query);
	}

	/** Readies the executor before its first run. */
	public void initialize() throws Exception {
	}

	/** Analyzes the parsed statement before it is validated: its tree is rewritten by the rules. */
	public void analyze() throws Exception {
		applyRules(statement);
	}

	/** Applies the normalization rules the connection enables (NormalizationOptions) to the tree. */
	public void applyRules(ExprParser parser) throws Exception {
		parser.applyNormalizer(ValueNormalizer.fromOptions(
				connection.getArrayProperty(ConnectionProperty2.NormalizationOptions, ValueNormalizer.DEFAULT)), connection);
	}

	/** The kind of statement, as given to the QueryRef the statement runs through. */
	public int getStatementType() {
		return flags;
	}

	/** The table the statement reads from, as the statement names it now. */
	protected Expression createDataSource() throws Exception {
		return statement.getTable();
	}

	/** Replaces the statement by its rewritten form; the executor goes on with the new one. */
	protected void setRewrittenQuery(ExprParser query) {
		statement = query;
	}

	/** Resolves the table sources the statement reads. */
	protected void resolveSources() throws Exception {
		resolveTable();
	}

	/** Loads the columns of the table the statement reads into tableMap. */
	protected void analyzeTables(ExprParser parsed) throws Exception {
		Expression source = parsed.getTable();
		tableMap = source == null ? new Hashtable<String, ColumnArrayMetadata>()
				: loadColumnMetadata(source.getPrefix(), source.getSuffix(), source.getName(), null);
	}

	/** Checks the statement can run on this connection. */
	public void validate() throws Exception {
	}

	/** Readies the statement before each run. */
	protected void prepare() throws Exception {
	}

	/**
	 * Normalizes the values of the statement before it runs; true when the statement changed, so
	 * that its table is resolved again. The base statement has no values of its own to normalize.
	 */
	public boolean normalizeValues() throws Exception {
		return false;
	}

	/** Resolves the table the statement writes; done while the statement is prepared. */
	protected void prepareTable() throws Exception {
		resolveTable();
	}

	/** The columns of the table the statement writes, as the given lookups know them. */
	protected ColumnSpec[] getColumns(Context context) throws Exception {
		if (table == null)
			return null;
		return context.getColumns(table.getPrefix(), table.getSuffix(), table.getName());
	}

	/** Writes out the rows a batched run still holds; a plain run holds none. */
	protected void flush() throws Exception {
	}

	/** Turns the result of execute into the one returned to the caller. */
	protected ResultSet2 postProcess(ResultSet2 rs) throws Exception {
		return rs;
	}

	/** Resolves the table the statement writes, as the statement names it now. */
	protected Expression resolveTable() throws Exception {
		table = statement.getTable();
		return table;
	}

	/** Creates the handle the statement runs through on the given source. */
	protected ResultHandle prepare(Connection3 source, QueryRef query) throws Exception {
		ResultHandle handle = source.createStatement(query);
		if (timeout > 0)
			handle.setTimeout(timeout);
		return handle;
	}

	/** Fails when the connection has withdrawn the permission the operation needs. */
	protected void checkPermission(int permission, String operation) {
		connection.checkPermission(permissionName(permission), operation);
	}

	/** The name under which the connection withdraws the permission of the given bit. */
	private static String permissionName(int permission) {
		switch (permission) {
		case PERMISSION_CREATE_SCHEMA: return "createschema";
		case PERMISSION_INSERT: return "insert";
		case PERMISSION_UPDATE: return "update";
		case PERMISSION_UPSERT: return "upsert";
		case PERMISSION_DELETE: return "delete";
		case PERMISSION_SELECT_INTO: return "selectinto";
		default: return "ddl";
		}
	}

	/** Writes a trace line for the given trace flag to the connection log. */
	protected void trace(int flag, String message) {
		connection.trace(flag, message);
	}

	/** Drops the cached metadata, after a statement that changed the tables. */
	protected void resetSchemaCache() throws Exception {
		MetadataCache cache = connection.getMetadataCache();
		if (cache != null)
			cache.clearAll();
	}

	public Connection2 getConnection() {
		return connection;
	}

	public ParamList getParameters() {
		return parameters;
	}

	/**
	 * Loads the columns of a table the statement reads, under the table's lower-case name; a blank
	 * name gives an empty map. The hints are the joins the table takes part in.
	 */
	protected Hashtable<String, ColumnArrayMetadata> loadColumnMetadata(String catalog, String schema, String table,
			ArrayList<Join> hints) throws Exception {
		Hashtable<String, ColumnArrayMetadata> tables = new Hashtable<>();
		if (!StringUtils.isNullOrEmpty(table))
			tables.put(table.toLowerCase(), new ColumnArrayMetadata(connection.getColumns(catalog, schema, table)));
		return tables;
	}

	/** The metadata lookups of the data source the statement runs on. */
	protected Context getContext() {
		return new Context() {
			public ColumnSpec[] getColumns(String catalog, String schema, String table) throws Exception {
				return connection.getColumns(catalog, schema, table);
			}

			public EntityMetadata[] getTables(String catalog, String schema, String table) throws Exception {
				return connection.getTables(catalog, schema, table);
			}

			public EntityMetadata[] getViews(String catalog, String schema, String table) throws Exception {
				Connection3 source = connection.getSourceMetadata();
				if (source == null)
					throw new IllegalStateException("The connection has no data source metadata.");
				return source.getViews(catalog, schema, table);
			}
		};
	}

	/** The tables the statement reads, with their columns; null when none were loaded. */
	public Hashtable<String, ColumnArrayMetadata> getColumnMetadata() throws Exception {
		return tableMap;
	}

	/** Seconds a run may take; 0 for no limit. */
	public void setQueryTimeout(int seconds) {
		this.timeout = seconds;
	}

	/** Releases the handle of the last run, so the next run prepares a new one. */
	public void reset() throws Exception {
		close();
	}

	public void close() throws Exception {
		ResultHandle handle = command;
		command = null;
		if (handle != null && connection != null) {
			Connection3 source = connection.getSourceMetadata();
			if (source != null)
				source.closeStatement(handle);
		}
	}

	/** Whether the statement only prepares itself (while preparing is set). */
	final class RunMode {
		boolean isActive() {
			return preparing;
		}
	}
}
