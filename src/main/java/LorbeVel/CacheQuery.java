package LorbeVel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A statement of a connection run against its cache: the database that CacheDriver and
 * CacheConnection name, else a file cache of one CSV file a table in CacheLocation. CACHE and
 * REPLICATE copy a table of the data source into it (creating the table on the first run and
 * merging the rows on the next ones) and record the run in the sync status table; CHECKCACHE
 * compares the cached rows with the source's. The automatic cache (AutoCacheQuery) caches tables
 * and reads the cache through it.
 */
class CacheQuery {
	/** The driver name under which ConnectionPool opens a CSV file cache. */
	private static final String CSV_CACHE = "CSVRealDbDataAccess";
	/** Set while the thread reads a table live for the cache, so that the read is not answered from the cache. */
	private static final ThreadLocal<Boolean> readingLive = ThreadLocal.withInitial(() -> Boolean.FALSE);
	private final Connection2 connection;
	private final ExprParser statement;
	private ParamList parameters;

	CacheQuery(Connection2 connection, ExprParser statement) {
		this.connection = connection;
		this.statement = statement;
	}

	/** Runs the statement with the given parameters (null keeps the ones set before). */
	ResultSet2 execute(ParamList params, boolean batch) throws Exception {
		if (params != null)
			this.parameters = params;
		ConnectionPool pool = new ConnectionPool(connection);
		try {
			Node root = statement.getStatement();
			if (root instanceof CacheStatement) {
				Expression table = Expression.builder(((CacheStatement) root).getCacheName()).build();
				return new ResultSetCursor(cache(pool, table, batch), null);
			}
			return new ResultSetCursor(checkCache(pool, (CheckCacheStatement) root, batch), null);
		} finally {
			pool.closeAll();
		}
	}

	/** Copies the table's rows from the data source into the cache, as CACHE does; gives the number of rows written. */
	int cache(Expression table, boolean batch) throws Exception {
		ConnectionPool pool = new ConnectionPool(connection);
		try {
			return cache(pool, table, batch);
		} finally {
			pool.closeAll();
		}
	}

	/** The tables of the cache that hold a copy of the table; none before it is cached. */
	EntityMetadata[] getCachedTables(String table) throws Exception {
		ConnectionPool pool = new ConnectionPool(connection);
		try {
			return target(pool, table).getTables(null, null, table, null);
		} finally {
			pool.closeAll();
		}
	}

	/** When the table was last cached, as the sync status table records it; null when never. */
	java.util.Date getLastRunTime(Expression table) throws Exception {
		ConnectionPool pool = new ConnectionPool(connection);
		try {
			return status(pool).getLastRunTime(query(table));
		} finally {
			pool.closeAll();
		}
	}

	/** Copies the table's rows from the data source into the cache; gives the number of rows written. */
	private int cache(ConnectionPool pool, Expression table, boolean batch) throws Exception {
		AbstractRealDbDataAccess cache = (AbstractRealDbDataAccess) target(pool, table.getName());
		Expression target = Expression.builder(table.getName()).build();
		ColumnSpec[] columns = connection.getColumns(table.getPrefix(), table.getSuffix(), table.getName());
		Context2 context = new Context2();
		context.operation = 2;
		context.useBatch = batch;
		boolean exists = cache.getColumns(null, null, target.getName(), null).length > 0;
		// A cache that cannot merge (a CSV file) is written anew.
		if (exists && !cache.supportsDml(0x10)) {
			cache.dropTable(target, false);
			exists = false;
		}
		if (!exists)
			new TransactionHandle(cache).createTable(target, columns, context);
		else
			context.incrementalMode = true;
		ResultSetCursor rows = readSource(table, columns);
		cache.create(rows, target, context);
		int count = rows.getRowCount();
		status(pool).recordRun(query(table), statement.getText(), count);
		return count;
	}

	/** The sync status table in the cache, whose rows are keyed by _id. */
	private SyncStatusManager status(ConnectionPool pool) throws Exception {
		return new SyncStatusManager(connection, target(pool, "CDATA_SYNC_STATUS"), Expression.builder("_id").build());
	}

	/** The replicate query of a table, as the status table keys its runs. */
	private static SelectNode query(Expression table) throws Exception {
		return ExprParser.parse("SELECT * FROM " + table.getPath()).getTree();
	}

	/**
	 * Compares the cached rows of the table (or of the AGAINST table) with the source's, by key
	 * columns (all columns when the table has none): counts the source rows missing or changed in
	 * the cache (unless SKIP MODIFIED) and the cached rows gone from the source (unless SKIP
	 * DELETED). WITH REPAIR writes the missing and changed rows into the cache and deletes the
	 * gone ones.
	 */
	private int checkCache(ConnectionPool pool, CheckCacheStatement check, boolean batch) throws Exception {
		Expression table = check.getSchema();
		Expression target = Expression.builder(check.getEffectiveAgainstTable().getName()).build();
		AbstractRealDbDataAccess cache = (AbstractRealDbDataAccess) target(pool, target.getName());
		ColumnSpec[] columns = connection.getColumns(table.getPrefix(), table.getSuffix(), table.getName());
		Map<List<String>, List<String>> cached = rowsByKey(copy(cache.execute(cache.createStatement(
				new QueryRef(ExprParser.parse("SELECT * FROM " + target.getPath()), AbstractStatement.QUERY)), null, 0), columns), columns);
		ResultSetCursor source = readSource(table, columns);
		ResultSetCursor changed = new ResultSetCursor(columns, null);
		int count = 0;
		while (source.next()) {
			Object[] row = new Object[columns.length];
			for (int i = 0; i < row.length; i++)
				row[i] = source.getValue(i);
			List<String> key = key(row, columns);
			List<String> before = cached.remove(key);
			if (before == null || !check.isModified() && !before.equals(text(row))) {
				changed.addRow(row);
				count++;
			}
		}
		if (!check.isDeleted())
			count += cached.size();
		if (check.isRepair()) {
			Context2 context = new Context2();
			context.operation = 2;
			context.useBatch = batch;
			context.incrementalMode = true;
			cache.create(changed, target, context);
			if (!check.isDeleted())
				for (List<String> gone : cached.values())
					delete(cache, target, columns, gone);
		}
		return count;
	}

	/** Deletes the cached row with the values of the given row in its key columns. */
	private static void delete(ProtocolContext cache, Expression table, ColumnSpec[] columns, List<String> row) throws Exception {
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(table.getPath()).append(" WHERE ");
		ParamList values = new ParamList();
		for (int i = 0; i < columns.length; i++) {
			if (!columns[i].isKey() && hasKey(columns))
				continue;
			sql.append(values.size() > 0 ? " AND " : "").append(columns[i].getColumn()).append(" = @p").append(values.size() + 1);
			values.add(new Param("p" + (values.size() + 1), columns[i].getDataType(), row.get(i)));
		}
		cache.execute(cache.createStatement(new QueryRef(ExprParser.parse(sql.toString()), AbstractStatement.QUERY)), values, 0);
	}

	/** The open cache for the table: the cache database, else the table's CSV file in CacheLocation. */
	private ProtocolContext target(ConnectionPool pool, String table) throws Exception {
		return openCache(pool, connection, table);
	}

	/** The cache of the connection, opened in the pool: the cache database, else the table's CSV file in CacheLocation. */
	static ProtocolContext openCache(ConnectionPool pool, Connection2 connection, String table) throws Exception {
		Hashtable<String, String> properties = new Hashtable<>();
		String driver = connection.getProperty("CacheDriver");
		if (StringUtils.isNullOrEmpty(driver)) {
			driver = CSV_CACHE;
			properties.put("csv_filePath", new File(connection.getProperty("CacheLocation"), table + ".csv").getPath());
		} else {
			properties.put("connectionstring", connection.getProperty("CacheConnection"));
		}
		return pool.getConnection(driver, properties);
	}

	/** Every row of the table, read live from the data source, with the table's columns (and keys). */
	private ResultSetCursor readSource(Expression table, ColumnSpec[] columns) throws Exception {
		Connection3 source = connection.getSourceMetadata();
		ResultHandle handle = source.createStatement(new QueryRef(ExprParser.parse("SELECT * FROM " + table.getPath()), AbstractStatement.QUERY));
		readingLive.set(Boolean.TRUE);
		try {
			return copy(source.execute(handle, new ParamList(), 0), columns);
		} finally {
			readingLive.set(Boolean.FALSE);
			source.closeStatement(handle);
		}
	}

	/** Whether the thread reads a table live for the cache. */
	static boolean isReadingLive() {
		return readingLive.get();
	}

	/** The rows of the result, kept after it is closed; with columns given, in those columns (matched by name). */
	private static ResultSetCursor copy(ResultSet2 result, ColumnSpec[] columns) throws Exception {
		return copy(result, columns, true);
	}

	/**
	 * The rows of the result, kept after it is closed; with columns given, in those columns, matched
	 * by name or else by position.
	 */
	static ResultSetCursor copy(ResultSet2 result, ColumnSpec[] columns, boolean byName) throws Exception {
		try {
			ColumnSpec[] read = result.getColumns();
			ColumnSpec[] shape = columns == null ? read : columns;
			int[] at = new int[shape.length];
			for (int i = 0; i < shape.length; i++)
				at[i] = columns == null || !byName ? i : Bulk.indexOfColumn(read, shape[i].getColumn(), false);
			ResultSetCursor rows = new ResultSetCursor(shape, null);
			while (result.next()) {
				Object[] row = new Object[shape.length];
				for (int i = 0; i < row.length; i++)
					row[i] = at[i] < 0 ? null : result.getValue(at[i]);
				rows.addRow(row);
			}
			return rows;
		} finally {
			result.close();
		}
	}

	private static Map<List<String>, List<String>> rowsByKey(ResultSetCursor rows, ColumnSpec[] columns) throws Exception {
		Map<List<String>, List<String>> byKey = new HashMap<>();
		while (rows.next()) {
			Object[] row = new Object[columns.length];
			for (int i = 0; i < row.length; i++)
				row[i] = rows.getValue(i);
			byKey.put(key(row, columns), text(row));
		}
		return byKey;
	}

	private static boolean hasKey(ColumnSpec[] columns) {
		for (ColumnSpec column : columns)
			if (column.isKey())
				return true;
		return false;
	}

	private static List<String> key(Object[] row, ColumnSpec[] columns) {
		List<String> key = new ArrayList<>();
		for (int i = 0; i < row.length; i++)
			if (columns[i].isKey() || !hasKey(columns))
				key.add(Objects.toString(row[i], null));
		return key;
	}

	/** The values as text, so that a value read back from the cache equals the source's. */
	private static List<String> text(Object[] row) {
		List<String> text = new ArrayList<>();
		for (Object value : row)
			text.add(Objects.toString(value, null));
		return text;
	}
}
