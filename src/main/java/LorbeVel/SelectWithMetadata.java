package LorbeVel;

/**
 * Executes a query and keeps its result with the columns it describes, so that the result can be
 * handed out again after the run (getResult, getCachedResult). It runs through the automatic cache
 * (AutoCacheQuery): where AutoCache or Offline asks for it, the query is answered from the cache.
 */
class SelectWithMetadata extends AutoCacheQuery {
	private ResultSet2 result;

	public void setConnection(Connection2 connection) {
		this.connection = connection;
		this.traceEnabled = connection.getLogLevel() >= 3;
	}

	public void setStatement(ExprParser statement) {
		this.statement = statement;
	}

	public void setExpression(ExprParser statement) {
		setStatement(statement);
	}

	/** The kind of statement (1 for a query, 4 for a procedure call), as the QueryRef it runs through takes it. */
	public void setMode(int mode) {
		this.flags = mode;
	}

	public void setParameters(ParamList parameters) {
		this.parameters = parameters;
	}

	/** The result of the last run; null before the statement ran. */
	public ResultSet2 getResult() {
		return this.result;
	}

	/**
	 * The result of the query as the cache answers it, where AutoCache or Offline asks for it (and
	 * the thread is not reading a table live for the cache); else the result of the last run.
	 */
	public ResultSet2 getCachedResult() throws Exception {
		if (this.result == null && !CacheQuery.isReadingLive() && (readFromCache || connection.getBoolean("AutoCache", false)))
			return execute(this.parameters);
		return getResult();
	}

	@Override
	public ResultSet2 execute() throws Exception {
		this.result = super.execute();
		return this.result;
	}

	/** Runs the query and keeps its result. */
	public ResultSet2 run() throws Exception {
		this.result = postProcess(executeQuery());
		return this.result;
	}

	/** Runs the statement on the data source as prepared by createStatement; the result is kept. */
	protected ResultSet2 executeQuery() throws Exception {
		Connection3 source = this.connection.getSourceMetadata();
		QueryStatement handle = createStatement(source, new QueryRef(this.statement, this.flags, this.parameters, null));
		this.command = handle;
		this.result = source.execute(handle, this.parameters, this.options);
		return this.result;
	}

	/** The handle the query runs through on the given source. */
	protected QueryStatement createStatement(Connection3 source, QueryRef query) throws Exception {
		return (QueryStatement) prepare(source, query);
	}
}
