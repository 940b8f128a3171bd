package LorbeVel;

import java.sql.Types;

/**
 * Table function exposing replication status rows, one per table, read from the status store.
 */
class ReplicationStatusTable2 extends AbstractTableFunction {
	
	/**
	 * The column order here is what the values[1..5] indexes in evaluate rely on.
	 */
	private static ColumnSpec[] COLUMNS = new ColumnSpec[] {
		new ColumnSpec(1, "", "", "", "", "TableName", null, 12, 250, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(2, "", "", "", "", "LastModTime", null, 93, 20, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(3, "", "", "", "", "LastRunTime", null, 93, 20, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(4, "", "", "", "", "Status", null, 12, 1, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(5, "", "", "", "", "Info", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(6, "", "", "", "", "AffectedRows", null, 4, 11, 10, 0, false, false, false, true, true, false, false, null, null, null),
	};
	
	private Connection2 connection;
	private Connection3 store;
	private Expression query;
	private TableRef context;
	
	@Override
	public boolean hasNextRow() {
		return SyncStatusManager.getDefaultHandler() instanceof ReplicationStatusTable2;
	}

	@Override
	public boolean matchesColumns(ColumnSpec[] columns) {
		return sameColumns(COLUMNS, columns);
	}

	@Override
	public AbstractTableFunction createChild(Connection2 connection, Connection3 store, Expression query, TableRef context) {
		ReplicationStatusTable2 rst = new ReplicationStatusTable2();
		rst.connection = connection;
		rst.store = store;
		rst.query = query;
		rst.context = context;
		return rst;
	}

	@Override
	public void close() throws Exception {
		Bulk.dropTable(store, query);
	}

	@Override
	public BoundParams lookupHandle(SelectNode pe, String defaultDb, String defaultSchema) throws Exception {
		// The table name is bound as parameter @p1, not spliced into the SQL text.
		String query = StringUtils.format("SELECT {0} FROM {1} WHERE TableName = @p1", new String[] { columnNames(COLUMNS), this.query.getPath() });
		ParamList parameters = new ParamList();
		parameters.add(new Parameter("@p1", Types.VARCHAR, pe.getTable().getName()));
		Object[] values = queryOneRow(store, query, parameters);
		if (values != null) {
			BoundParams handle = new BoundParams(COLUMNS, values);
			handle.setResolver(this);
			handle.setOwner(pe);
			return handle;
		}
		// Returns null when there is no status row for the table.
		return null;
	}

	@Override
	public Object evaluate(String name, BoundParams handle) throws Exception {
		// Synthetic fields are computed from the connection and the owner expression; the other
		// fields are read from the stored row.
		if (name.equals("_id")) {
			String source = ReplicationUtils.getSource(connection);
			String destination = ReplicationUtils.getDestination(connection);
			return ReplicationUtils.buildId(ReplicationUtils.getReplicateId(handle.getOwner()), source, destination);
		} else if (name.equals("ReplicateId")) {
			return ReplicationUtils.getReplicateId(handle.getOwner());
		} else if (name.equals("Source")) {
			return ReplicationUtils.getSource(connection);
		} else if (name.equals("Destination")) {
			return ReplicationUtils.getDestination(connection);
		} else if (name.equals("Query")) {
			return buildQueryText(handle.getOwner());
		} else if (name.equals("LastModTime")) {
			return handle.values[1];
		} else if (name.equals("LastRunTime")) {
			return handle.values[2];
		} else if (name.equals("Status")) {
			return handle.values[3];
		} else if (name.equals("Info")) {
			return handle.values[4];
		} else if (name.equals("AffectedRows")) {
			return handle.values[5];
		} else if (name.equals("Other")) {
			return null;
		} else
			throw new Exception("Unknown status table field.");
	}
	
	/**
	 * The clone has its select items cleared so that only the source and condition are rendered as
	 * SQL.
	 */
	private static String buildQueryText(SelectNode fe) throws Exception {
		final SelectNode condition = (SelectNode)fe.clone();
		condition.setColumns(new ColumnList<Column>());
		return Database.createDefault().buildStatementSql(condition);
	}
	
}
