package LorbeVel;

import java.sql.Types;

/**
 * Table function over replication status rows; a child instance made by createChild holds the
 * session, connection, schema and table it reads and writes.
 */
class ReplicationStatusTable extends AbstractTableFunction {
	protected static ColumnSpec[] COLUMNS = new ColumnSpec[] {
		new ColumnSpec(1, "", "", "", "", "_id", null, 12, 255, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(2, "", "", "", "", "ReplicateId", null, 12, 255, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(3, "", "", "", "", "Source", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(4, "", "", "", "", "Destination", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(5, "", "", "", "", "Query", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(6, "", "", "", "", "LastModTime", null, 93, 20, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(7, "", "", "", "", "LastRunTime", null, 93, 20, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(8, "", "", "", "", "Status", null, 12, 1, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(9, "", "", "", "", "Info", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(10, "", "", "", "", "AffectedRows", null, 4, 11, 10, 0, false, false, false, true, true, false, false, null, null, null),
		new ColumnSpec(11, "", "", "", "", "Other", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null),
	};
	private Connection2 session;
	private Connection3 connection;
	private TableRef table;
	private Expression schema;
	@Override
	public boolean hasNextRow() {
		// True only while the default handler of SyncStatusManager is an instance of this class.
		return !(SyncStatusManager.getDefaultHandler() instanceof ReplicationStatusTable)?false:true;
		}
	@Override
	public boolean matchesColumns(ColumnSpec[] columns) {
		return sameColumns(ReplicationStatusTable.COLUMNS, columns);
		}
	@Override
	public AbstractTableFunction createChild(Connection2 session, Connection3 connection, Expression schema, TableRef table) {
		ReplicationStatusTable instance = new ReplicationStatusTable();
		instance.session = session;
		instance.connection = connection;
		instance.schema = schema;
		instance.table = table;
		return instance;
		}

	@Override
	public void open() throws Exception {
		// Builds a Sqlite CREATE TABLE from COLUMNS in the given schema; close drops it again.
		ColumnList columns = new ColumnList();
		ColumnSpec[] columnArray = ReplicationStatusTable.COLUMNS;
		int n = columnArray.length;
		int i = 0;
		while (i < n) {
			ColumnSpec column = columnArray[i];
			columns.add(toColumnDef(column));
			++i;
		}
		CreateTableStatement command = new CreateTableStatement(null);
		command.setColumns(columns);
		command.setSchema(this.schema);
		String sql = Database.createByName("Sqlite").buildStatementSql(command);
		ResultHandle cmd = null;
		ResultSet2 reader = null;
		// Any result reader and the prepared statement are closed even if execution fails; errors
		// from closing are swallowed so they never hide the original exception.
		try {
			QueryRef req = new QueryRef(Sql.parse(sql), AbstractStatement.QUERY);
			cmd = this.connection.prepare(req);
			reader = this.connection.executeQuery(cmd, null, 0);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignored) {
				}
			}
			if (cmd != null) {
				try {
					cmd.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	/** The column as a CREATE TABLE column: its name, SQL type and size. */
	private static ColumnDefinition toColumnDef(ColumnSpec column) {
		ColumnDefinition def = new ColumnDefinition();
		def.name = column.getColumn();
		def.sqlType = AbstractRealDbDataAccess.getDbTypeName(column.getDataType());
		def.label = String.valueOf(column.getPrecision());
		return def;
	}

	@Override
	public void close() throws Exception {
		Bulk.dropTable(this.connection, this.schema);
	}
	@Override
	public BoundParams lookupHandle(SelectNode handle, String schema, String table) throws Exception {
		// The WHERE column is the current table name, so the parameter must match that column: the
		// replicate id for "ReplicateId", otherwise the composite key.
		String query = StringUtils.format("SELECT {0} FROM {1} WHERE {2} = @p1", new String[] { columnNames(ReplicationStatusTable.COLUMNS), this.schema.getPath(), this.table.getName()});
		String rid = ReplicationUtils.getReplicateId(handle);
		String id = ReplicationUtils.buildId(rid, schema, table);
		ParamList parameters = new ParamList();
		if (StringUtils.isEqual(this.table.getName(), "ReplicateId")) {
			parameters.add(new Parameter("@p1", Types.VARCHAR, rid));
		} else {
			parameters.add(new Parameter("@p1", Types.VARCHAR, id));
		}
		// A null result means no matching row, and the method then returns null instead of a
		// scope.
		Object[] values = queryOneRow(this.connection, query, parameters);
		if (values != null) {
			// The scope resolves its fields back through evaluate on this object and keeps the
			// handle as owner.
			BoundParams bindScope = new BoundParams(ReplicationStatusTable.COLUMNS, values);
			bindScope.setResolver(this);
			bindScope.setOwner(handle);
			return bindScope;
		}
		return null;
	}

	@Override
	public void onBind(BoundParams scope) throws Exception {
		ColumnList storedColumns = new ColumnList();
		ParamList parameters = new ParamList();
		int n = ReplicationStatusTable.COLUMNS.length;
		int index = 0;
		while (index < n) {
			ColumnSpec column = ReplicationStatusTable.COLUMNS[index];
			// Placeholder @pN in the statement and parameter pN share the 1-based column position.
			storedColumns.add(new Assignment(column.getColumn(), new Literal("@p" + (index + 1))));
			parameters.add(new Parameter("p" + (index + 1), column.getDataType(), scope.resolve(column.getColumn())));
			++index;
		}
		Database db = Database.createDefault();
		db.setTransaction(SqlDialect.STANDARD);
		ValuesStatement command = new ValuesStatement(null);
		command.setSchema(this.schema);
		command.setSources(storedColumns);
		ResultHandle cmd = null;
		ResultSet2 reader = null;
		try {
			QueryRef req = new QueryRef(Sql.parse(db.buildStatementSql(command)), AbstractStatement.QUERY);
			cmd = this.connection.prepare(req);
			reader = this.connection.executeQuery(cmd, parameters, 0);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignored) {
				}
			}
			if (cmd != null) {
				try {
					cmd.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	@Override
	public void onUnbind(BoundParams scope) throws Exception {
		ColumnList storedColumns = new ColumnList();
		ParamList parameters = new ParamList();
		int n = ReplicationStatusTable.COLUMNS.length;
		int index = 0;
		while (index < n) {
			ColumnSpec column = ReplicationStatusTable.COLUMNS[index];
			storedColumns.add(new Assignment(column.getColumn(), new Literal("@p" + (index + 1))));
			parameters.add(new Parameter("p" + (index + 1), column.getDataType(), scope.resolve(column.getColumn())));
			++index;
		}
		// The key parameter is appended after the eleven column parameters, so it becomes @p12.
		ComparisonPredicate condition = null;
		ColumnSpec idColumn = ReplicationStatusTable.COLUMNS[0];
		ColumnSpec ridColumn = ReplicationStatusTable.COLUMNS[1];
		if (StringUtils.isEqual(this.table.getName(), "ReplicateId")) {
			condition = new ComparisonPredicate(new Assignment(ridColumn.getColumn()), ComparisonOperator.EQUAL, new Literal("@p" + (parameters.size() + 1)));
			parameters.add(new Parameter("p" + (parameters.size() + 1), ridColumn.getDataType(), scope.resolve(ridColumn.getColumn())));
		} else {
			condition = new ComparisonPredicate(new Assignment(idColumn.getColumn()), ComparisonOperator.EQUAL, new Literal("@p" + (parameters.size() + 1)));
			parameters.add(new Parameter("p" + (parameters.size() + 1), idColumn.getDataType(), scope.resolve(idColumn.getColumn())));
		}
		Database db = Database.createDefault();
		db.setTransaction(SqlDialect.STANDARD);
		SubqueryTable command = new SubqueryTable(null);
		command.setSchema(this.schema);
		command.setSources(storedColumns);
		command.setCondition(condition);
		ResultHandle cmd = null;
		ResultSet2 reader = null;
		try {
			QueryRef req = new QueryRef(Sql.parse(db.buildStatementSql(command)), AbstractStatement.QUERY);
			cmd = this.connection.prepare(req);
			reader = this.connection.executeQuery(cmd, parameters, 0);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignored) {
				}
			}
			if (cmd != null) {
				try {
					cmd.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	@Override
	public Object evaluate(String column, BoundParams scope) throws Exception {
		if (column.equals("_id")) {
			return scope.values[0];
		}
		if (column.equals("ReplicateId")) {
			return scope.values[1];
		}
		if (column.equals("Source")) {
			return scope.values[2];
		}
		if (column.equals("Destination")) {
			return scope.values[3];
		}
		if (column.equals("Query")) {
			return scope.values[4];
		}
		if (column.equals("LastModTime")) {
			return scope.values[5];
		}
		if (column.equals("LastRunTime")) {
			return scope.values[6];
		}
		if (column.equals("Status")) {
			return scope.values[7];
		}
		if (column.equals("Info")) {
			return scope.values[8];
		}
		if (column.equals("AffectedRows")) {
			return scope.values[9];
		}
		if (column.equals("Other")) {
			return scope.values[10];
		}
		throw new Exception("Unknown status table field.");
	}
}
