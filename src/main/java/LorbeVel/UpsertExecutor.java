package LorbeVel;

import java.sql.PreparedStatement;

class UpsertExecutor
extends BaseStatementExecutor {
    public UpsertExecutor(AbstractRealDbDataAccess dbAccess, Logger4 logger, int commandTimeout) {
        super(dbAccess, logger, commandTimeout);
    }

    @Override
    public IntArrayBuilder transfer(final ResultSet2 rs, TableName nameOfTable, ColumnSpec[] cols, Integer[] sparseTypes, Context2 ctx) throws Exception {
        IntArrayBuilder rvs = null;
        PreparedStatement stmt = null;
        try {
            // Locking the JDBC connection keeps other writers from interleaving during the batch.
            synchronized (this.connection.getConnection()) {
                stmt = this.prepareStatement2(nameOfTable, cols, sparseTypes, ctx);
                Context2 childCtx = ctx.createChild();
                // A negative first row is raised to 0 before rows are sent.
                if (childCtx.firstRow < 0) {
                    childCtx.firstRow = 0;
                }
                boolean autoCommit = this.connection.isAutoCommit();
                try {
                    Bulk.begin(this.connection, false, ctx.operation, this.logger);
                    try {
                        this.connection.beforeWrite(nameOfTable, ctx);
                        rvs = this.transferRows(stmt, rs, cols, sparseTypes, childCtx);
                    }
                    finally {
                        // afterWrite runs even when the transfer fails, before the rollback.
                        this.connection.afterWrite(nameOfTable, ctx);
                    }
                    Bulk.commit(this.connection, false, ctx.operation, this.logger);
                }
                catch (Exception t) {
                    // Any failure rolls back the whole batch and is thrown again.
                    Bulk.rollback(this.connection, true, ctx.operation, this.logger, t);
                    throw t;
                }
                finally {
                    // The auto-commit mode saved before the batch is put back on every path.
                    Bulk.restoreAutoCommit(this.connection, autoCommit);
                }
            }
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        // Returns an empty result rather than null when no rows were written.
        if (rvs == null) {
            rvs = new IntArrayBuilder();
        }
        return rvs;
    }

    @Override
    protected String buildStatementSql(TableName nameOfTable, ColumnSpec[] cols, Integer[] sparseTypes, Context2 ctx) throws Exception {
        // The SQL comes from prepareUpsert instead, so none is built here.
        return null;
    }

    @Override
    protected PreparedStatement prepareStatement2(TableName nameOfTable, ColumnSpec[] cols, Integer[] sparseTypes, Context2 ctx) throws Exception {
        if (this.logger != null) {
            this.logger.log(4, LogCategory.STATEMENT.forConnection(this.connection.getUserConnectionId()), "Preparing upsert statement.");
        }
        return this.connection.prepareUpsert(nameOfTable, cols, sparseTypes);
    }

    @Override
    protected void addBatchRow(PreparedStatement stmt, Object[] row, int[] sparseColumnIdx) throws Exception {
        this.connection.setUpsertParams(stmt, row);
        stmt.addBatch();
    }

/**
 * Executor for an upsert command
 */
public static class CommandExecutor extends InsertExecutor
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
	public void validate() throws Exception {
		super.validate();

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
}
