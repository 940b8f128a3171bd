package LorbeVel;

public class SyncStatusManager {

	private static String STATUS_TABLE = "CDATA_SYNC_STATUS";
	private static String BACKUP_TABLE = "CDATA_SYNC_STATUS_BACKUP";
	/**
	 * Order matters: findHandler returns the first handler whose columns match, so the newest
	 * layout is tried first and index 0 is the default.
	 */
	private static AbstractTableFunction[] HANDLERS = {new ReplicationStatusTable(), new ReplicationStatusTable2()};
	private Connection2 connection;
	private Connection3 metadata;
	private Expression statusTable;
	private Expression backupTable;
	private TableRef tableRef;

	public SyncStatusManager(Connection2 connection, Connection3 metadata, TableRef tableRef) {
		this.connection = connection;
		this.tableRef = tableRef;
		this.metadata = metadata;

		String catalog = this.connection.getCatalog();
		String schema = this.connection.getSchema();
		this.statusTable = TableName.builder(catalog, schema, STATUS_TABLE).build();
		this.backupTable = TableName.builder(catalog, schema, BACKUP_TABLE).build();
	}

	/**
	 * Handles three states. With no status table, the row is taken from the backup and a new table
	 * is created. With a current table, the backup row is merged in. With an old table, the old
	 * row is moved to a backup and rewritten in the latest layout.
	 */
	public int updateStatus(SelectNode where, String action, String startTime) throws Exception {
		int updateCount = 0;
		AbstractTableFunction handler = findHandler(this.statusTable);
		if (handler == null) {

			// The CDATA_SYNC_STATUS table does not exist.
			// Carry the status over from the backup table, if there is one.
			AbstractTableFunction backup = findHandler(this.backupTable);
			if (backup != null) {
				BoundParams params = null;
				try {
					params = backup.lookupHandle(where, action, startTime);
				} catch (Exception ex) {
					throw new Exception("Unable to query the status table.", ex);
				}

				if (params != null) {
					try {
						updateCount = applyStatus(null, params, where, action, startTime);
					} catch (Exception ex) {
						throw new Exception("Unable to update the 'CDATA_SYNC_STATUS' table.", ex);
					}
				}
			}
		} else if (handler.hasNextRow()) {

			// The CDATA_SYNC_STATUS table exists and is up-to-date.
			// Carry the status over from the backup table, if there is one.
			AbstractTableFunction backup = findHandler(this.backupTable);
			if (backup != null) {
				BoundParams params = null;
				try {
					params = backup.lookupHandle(where, action, startTime);
				} catch (Exception ex) {
					throw new Exception("Unable to query the status table.", ex);
				}

				if (params != null) {
					try {
						updateCount = applyStatus(handler, params, where, action, startTime);
					} catch (Exception ex) {
						throw new Exception("Unable to update the 'CDATA_SYNC_STATUS' table.", ex);
					}
				}
			}
		} else {

			// The CDATA_SYNC_STATUS table exists but is an older version.
			// Back it up and write the status with the latest schema.
			AbstractTableFunction oldBackup = findHandler(this.backupTable);
			if (oldBackup != null) {
				oldBackup.close();
			}

			AbstractTableFunction backup;
			try {
				backup = backupHandler(handler);
			} catch (Exception ex) {
				throw new Exception("Failed to backup the old status row.", ex);
			}

			BoundParams params = null;
			try {
				params = backup.lookupHandle(where, action, startTime);
			} catch (Exception ex) {
				throw new Exception("Unable to query the status table.", ex);
			}

			if (params != null) {
				try {
					updateCount = applyStatus(null, params, where, action, startTime);
				} catch (Exception ex) {
					throw new Exception("Unable to update the 'CDATA_SYNC_STATUS' table.", ex);
				}
			}
		}

		return updateCount;
	}

	/**
	 * Records a run of the replicate query (its text and the rows it wrote) as its row of the
	 * status table, in the latest layout: the row is added, or replaces the one there.
	 */
	public int recordRun(SelectNode query, String text, int affectedRows) throws Exception {
		String source = ReplicationUtils.getSource(this.connection);
		String destination = ReplicationUtils.getDestination(this.connection);
		updateStatus(query, source, destination);
		String replicateId = ReplicationUtils.getReplicateId(query);
		BoundParams row = new BoundParams(ReplicationStatusTable.COLUMNS, new Object[] { ReplicationUtils.buildId(replicateId, source, destination),
				replicateId, source, destination, text, null, new java.sql.Timestamp(System.currentTimeMillis()), "S", null, affectedRows, null });
		row.setResolver(getDefaultHandler());
		return applyStatus(findHandler(this.statusTable), row, query, source, destination);
	}

	/** When the replicate query last ran, as its row of the status table says; null when there is none. */
	public java.util.Date getLastRunTime(SelectNode query) throws Exception {
		AbstractTableFunction handler = findHandler(this.statusTable);
		BoundParams row = handler == null || !handler.hasNextRow() ? null
				: handler.lookupHandle(query, ReplicationUtils.getSource(this.connection), ReplicationUtils.getDestination(this.connection));
		Object time = row == null ? null : row.resolve("LastRunTime");
		return time instanceof java.util.Date ? (java.util.Date) time : null;
	}

	/**
	 * The rows of the status table in the latest layout, only those of the replicate query's id when
	 * one is given; none while the table is absent.
	 */
	public ResultSet2 readStatus(SelectNode query) throws Exception {
		AbstractTableFunction handler = findHandler(this.statusTable);
		if (handler == null || !handler.hasNextRow())
			return new ResultSetCursor(ReplicationStatusTable.COLUMNS, null);
		ParamList parameters = new ParamList();
		String sql = "SELECT " + AbstractTableFunction.columnNames(ReplicationStatusTable.COLUMNS) + " FROM " + this.statusTable.getPath();
		if (query != null) {
			sql += " WHERE ReplicateId = @p1";
			parameters.add(new Param("p1", java.sql.Types.VARCHAR, ReplicationUtils.getReplicateId(query)));
		}
		return this.metadata.execute(this.metadata.createStatement(new QueryRef(ExprParser.parse(sql), AbstractStatement.QUERY)), parameters, 0);
	}

	public boolean needsUpgrade() {
		AbstractTableFunction handler = findHandler(this.statusTable);
		return handler != null && !handler.hasNextRow();
	}

	static AbstractTableFunction getDefaultHandler() {
		return HANDLERS[0];
	}

	/**
	 * Column lookup failing is taken as the table being absent; unmatched columns also return
	 * null.
	 */
	private AbstractTableFunction findHandler(Expression table) {
		ColumnSpec[] columns = null;
		try {
			columns = this.metadata.getColumns(table.getPrefix(), table.getSuffix(), table.getName(), (String) null);
			// The table is created with its name unquoted, which the database may fold to its case.
			if (columns.length == 0 && this.metadata instanceof AbstractRealDbDataAccess && ((AbstractRealDbDataAccess) this.metadata).getConnection() != null) {
				java.sql.DatabaseMetaData database = ((AbstractRealDbDataAccess) this.metadata).getConnection().getMetaData();
				String name = database.storesLowerCaseIdentifiers() ? table.getName().toLowerCase() : database.storesUpperCaseIdentifiers() ? table.getName().toUpperCase() : table.getName();
				columns = this.metadata.getColumns(table.getPrefix(), table.getSuffix(), name, (String) null);
			}
		} catch (Exception ex) {

			// table does not exist.
			return null;
		}

		for (AbstractTableFunction handler : HANDLERS) {
			if (handler.matchesColumns(columns)) {
				return handler.createChild(connection, metadata, table, this.tableRef);
			}
		}

		return null;
	}

	/**
	 * Always reports 1. An existing matching row is passed to onUnbind, otherwise the row is added
	 * with onBind.
	 */
	private int applyStatus(AbstractTableFunction handler, BoundParams params, SelectNode where, String action, String time) throws Exception {

		int updateCount = 1;
		if (handler == null) {

			// table does not exist. Create a new table with the latest schema.
			handler = getDefaultHandler().createChild(connection, metadata, this.statusTable, this.tableRef);
			handler.open();
			handler.onBind(params);
		} else if (!handler.hasNextRow()) {

			// old or backup version of the CDATA_SYNC_STATUS table.
			throw new Exception("Internal error: The 'CDATA_SYNC_STATUS' table is not the latest version.");
		} else {

			BoundParams existingRow = handler.lookupHandle(where, action, time);
			if (existingRow != null) {
				handler.onUnbind(params);
			} else {

				// add status to the CDATA_SYNC_STATUS table.
				handler.onBind(params);
			}
		}
		return updateCount;
	}

	private AbstractTableFunction backupHandler(AbstractTableFunction Source) throws Exception {

		if (Source == null) {
			throw new Exception("Internal error: The 'CDATA_SYNC_STATUS' table does not exist.");
		}

		if (Source.hasNextRow()) {
			throw new Exception("Internal error: The 'CDATA_SYNC_STATUS' table is already the latest version.");
		}

		Bulk.renameTable(this.metadata, this.statusTable, this.backupTable);
		return Source.createChild(connection, metadata, this.backupTable, this.tableRef);
	}

}
