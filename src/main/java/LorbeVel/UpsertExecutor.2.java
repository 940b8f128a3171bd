package LorbeVel;

/**
 * Executor for an upsert command
 */
public class UpsertExecutor extends InsertExecutor
{

	/**
	 * Prepares the upsert statement.
	 * 
	 * @throws Exception
	 */
	@Override
	public void prepare() throws Exception {
		if (session.isStopped()) {
			return;
		}

		prepareBatch();

		if (normalizeValues()) {
			columns = collectColumns();
		}

		if (!session.getOptions().isBatchAllowed() && checkTables) {
			checkTableCapabilities();
		}

		mode = resolveMode();
	}

	@Override
	protected int chooseBatchStrategy(Context context, AbstractDatabaseCatalog statement) throws Exception {
		// Strategies: 0 for a single row or a non-upsert statement, 3 for the "General" batch
		// mode, 1 for bulk, otherwise 2.
		if (statement instanceof UpsertCommand) {
			if (((UpsertCommand) statement).getRows().size() <= 1) {
				return 0;
			}

			if(StringUtils.equalsIgnoreCase("General", 
					session.getOption(ConnectionProperty2.BatchOperationMode))) {
				return 3;
			}

			if (isBulkMode()) {
				return 1;
			}

			return 2;
		}
		return 0;
	}

	@Override
	public void validateStatement() throws Exception {
		super.validateStatement();

		// An upsert that has a target gets message 8 added.
		if (this.upsert) {
			if (command.getTarget() != null) {
				appendMessage(8, "UPSERT");
			}
		}
	}

	@Override
	protected boolean isBulkMode() {
		// Bulk mode needs the BULK_UPSERT setting, and "General" batch mode overrides it.
		return (StringUtils.contains(session.getSetting(command.getKey()), "BULK_UPSERT") 
				&& !StringUtils.equalsIgnoreCase("General", 
						session.getOption(ConnectionProperty2.BatchOperationMode)));
	}

	@Override
	protected boolean isBatchEnabled() {
		return (command != null 
				&& command.getTarget() != null
				&& command.getTarget().getTable() != null);
	}

	@Override
	protected TableName getSecondaryTable() {
		if (command != null 
			&& command.getTarget() != null
			&& command.getTarget().getTable() != null) {
			return command.getTarget().getTable().getName();
		}
		else {
			return null;
		}
	}

	/**
	 * Builds the upsert sql for the given rows
	 */
	@Override
	protected String buildInsertSql(RowList<Column> rows, ColumnSpec[] columnSpecs) throws Exception {
		// The SQL text is produced by running a throwaway upsert on a default Database and reading
		// back the SQL it describes.
		UpsertCommand upsertCommand = new UpsertCommand(null);
		upsertCommand.setColumns(this.columns);
		upsertCommand.setRows(rows);

		AbstractLoadStatement source = new SelectNode(null);
		source.setLowerBound(ColumnLoader.buildExpression(this.columns));
		source.setRows(rows);

		upsertCommand.setSource(source);

		Database d = Database.createDefault();
		d.runCommand(upsertCommand);
		return d.describeSql();
	}
}
