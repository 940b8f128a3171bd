package LorbeVel;

/**
 * The replication jobs the sync status table of a store (the connection's cache) records, one a
 * row, as SyncStatusManager reads them. The rows are read on the first next(), after which the
 * store is closed.
 */
class ReplicateCursor {
	private final Connection2 connection;
	private final Connection3 store;
	private SelectNode filter;
	private ResultSetCursor rows;

	private ReplicateCursor(Connection2 connection, Connection3 store) {
		this.connection = connection;
		this.store = store;
	}

	static ReplicateCursor open(Connection2 connection, Connection3 store) {
		return new ReplicateCursor(connection, store);
	}

	/** Keeps to the job of the replicate query; null keeps every job. */
	void setFilter(SelectNode filter) {
		this.filter = filter;
	}

	boolean next() throws Exception {
		if (rows == null) {
			try {
				rows = CacheQuery.copy(new SyncStatusManager(connection, store, Expression.builder("_id").build()).readStatus(filter), null, false);
			} finally {
				store.close();
			}
		}
		return rows.next();
	}

	String getReplicateId() throws Exception {
		return (String) rows.getValue(1);
	}

	String getSource() throws Exception {
		return (String) rows.getValue(2);
	}

	String getDestination() throws Exception {
		return (String) rows.getValue(3);
	}

	String getQuery() throws Exception {
		return (String) rows.getValue(4);
	}

	DateFormatter getLastModTime() throws Exception {
		return time(rows.getValue(5));
	}

	DateFormatter getLastRunTime() throws Exception {
		return time(rows.getValue(6));
	}

	String getStatus() throws Exception {
		return (String) rows.getValue(7);
	}

	String getInfo() throws Exception {
		return (String) rows.getValue(8);
	}

	int getAffectedRows() throws Exception {
		Object count = rows.getValue(9);
		// A CSV cache gives its values as text, an absent one as empty text.
		return count == null || "".equals(count) ? 0 : count instanceof Number ? ((Number) count).intValue() : Integer.parseInt((String) count);
	}

	String getOther() throws Exception {
		return (String) rows.getValue(10);
	}

	private static DateFormatter time(Object value) {
		return value instanceof java.util.Date ? new DateFormatter((java.util.Date) value) : value instanceof String && !"".equals(value) ? new DateFormatter((String) value) : null;
	}
}
