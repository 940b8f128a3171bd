package LorbeVel;

/**
 * One caching of a table for the automatic cache: the query that reads the table (SELECT * FROM
 * table) runs as a CACHE of the table when the cached copy is new or older than the tolerance.
 */
class ExecutionSettings {
	/** Whether the rows are written to the cache in batches. */
	private final boolean batch;
	private Connection2 connection;
	private ExprParser query;
	/** The kind of run: 1 for a CACHE of the table. */
	private int mode;
	/** The cached copy of the table, once prepared. */
	Target target;
	/** Seconds a cached copy stays current. */
	int tolerance;

	/** The cached copy of the table the query reads. */
	static final class Target {
		/** Set when the cache holds no copy yet: it is then cached whatever the tolerance. */
		boolean isNew;
		Expression table;
	}

	ExecutionSettings(boolean batch) {
		this.batch = batch;
	}

	void setDataSource(Connection2 connection) {
		this.connection = connection;
	}

	void setQuery(ExprParser query) {
		this.query = query;
	}

	void setMode(int mode) {
		this.mode = mode;
	}

	/** Finds the table the query reads: the target of the run. */
	void prepare() throws Exception {
		target = new Target();
		target.table = query.getTable();
	}

	/** The tables of the cache that hold a copy of the table: none before it is first cached. */
	EntityMetadata[] getCachedTables(String catalog, String schema, String table) throws Exception {
		return new CacheQuery(connection, query).getCachedTables(table);
	}

	/** When the table was last cached, as the sync status table records it; null when never. */
	java.util.Date getLastRunTime() throws Exception {
		return new CacheQuery(connection, query).getLastRunTime(target.table);
	}

	/** Caches the table when its copy is new or older than the tolerance. */
	void execute(ColumnList2 parameters) throws Exception {
		java.util.Date cached = target.isNew ? null : getLastRunTime();
		if (cached == null || System.currentTimeMillis() - cached.getTime() >= tolerance * 1000L)
			new CacheQuery(connection, query).cache(target.table, batch);
	}
}
