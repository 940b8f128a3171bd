package LorbeVel;

import java.sql.PreparedStatement;

class UpsertExecutor
extends AbstractBatchWriter {
    public UpsertExecutor(AbstractRealDbDataAccess dbAccess, Logger4 logger, int commandTimeout) {
        super(dbAccess, logger, commandTimeout);
    }

    @Override
    public IntArrayBuilder transfer(final ResultSet2 rs, Expression nameOfTable, ColumnSpec[] cols, Integer[] sparseTypes, Context2 ctx) throws Exception {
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
                        this.connection.dropTableStructure(nameOfTable, ctx);
                        rvs = this.transferRows(stmt, rs, cols, sparseTypes, childCtx);
                    }
                    finally {
                        // ensureTable runs even when the transfer fails, before the rollback.
                        this.connection.ensureTable(nameOfTable, ctx);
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
    protected String buildStatementSql(Expression nameOfTable, ColumnSpec[] cols, Integer[] sparseTypes, Context2 ctx) throws Exception {
        // The SQL comes from prepareUpsert instead, so none is built here.
        return null;
    }

    @Override
    protected PreparedStatement prepareStatement2(Expression nameOfTable, ColumnSpec[] cols, Integer[] sparseTypes, Context2 ctx) throws Exception {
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
		if (connection.isQueryPassthrough()) {
			return;
		}

		resolveTable();

		if (normalizeValues()) {
			table = resolveTable();
		}

		if (!connection.getBoolean(ConnectionProperty2.FlexibleSchema, false) && checkCapabilities) {
			checkTableCapabilities();
		}

		mode = resolveMode();
	}

	@Override
	protected int chooseBatchStrategy(Context context, Node statement) throws Exception {
		// Strategies: 0 for a single row or a non-upsert statement, 3 for the "General" batch
		// mode, 1 for bulk, otherwise 2.
		if (statement instanceof UpsertCommand) {
			if (((UpsertCommand) statement).getRows().size() <= 1) {
				return 0;
			}

			if(StringUtils.equalsIgnoreCase("General", 
					connection.getOptionValue(ConnectionProperty2.BatchOperationMode))) {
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

		// An upsert that has a target needs the UPSERT permission.
		if (this.checkPermissions) {
			if (getTarget() != null) {
				checkPermission(PERMISSION_UPSERT, "UPSERT");
			}
		}
	}

	@Override
	protected boolean isBulkMode() {
		// Bulk mode needs the BULK_UPSERT tag, and "General" batch mode overrides it.
		return (StringUtils.contains(connection.getStatementTag(statement.getNode()), "BULK_UPSERT") 
				&& !StringUtils.equalsIgnoreCase("General", 
						connection.getOptionValue(ConnectionProperty2.BatchOperationMode)));
	}

	@Override
	protected boolean isBatchEnabled() {
		// An upsert runs as a batch when it reads its rows from a table (the temporary table the
		// batch parameters were put in).
		return (getTarget() != null
				&& getTarget().getSelect() != null
				&& getTarget().getSelect().getFrom() != null);
	}

	@Override
	protected TableName getSecondaryTable() {
		if (getTarget() != null
			&& getTarget().getSelect() != null
			&& getTarget().getSelect().getFrom() != null) {
			return getTarget().getSelect().getFrom();
		}
		else {
			return null;
		}
	}

	/** The upsert statement run, or null when the statement is not one. */
	private UpsertCommand getTarget() {
		return statement != null && statement.getNode() instanceof UpsertCommand ? (UpsertCommand) statement.getNode() : null;
	}

	/**
	 * Builds the upsert sql that writes the given columns from the temporary table of the target
	 */
	@Override
	protected String buildInsertSql(ColumnList<Column> columns, ColumnSpec[] columnSpecs) throws Exception {
		// The SQL text is produced by running a throwaway upsert on a default Database and reading
		// back the SQL it describes.
		UpsertCommand upsertCommand = new UpsertCommand(null);
		upsertCommand.setSchema(this.table);
		upsertCommand.setColumns(columns);

		SelectNode source = new SelectNode(null);
		source.setSources(columns);
		source.setSchema(ExpressionUtils.resolveName(this.table));

		upsertCommand.setSource(source);

		Database d = Database.createDefault();
		d.runCommand(upsertCommand);
		return d.describeSql();
	}
}
}
