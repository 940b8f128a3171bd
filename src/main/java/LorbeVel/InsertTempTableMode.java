package LorbeVel;

import java.sql.PreparedStatement;
import java.util.Vector;

/**
 * Writes rows into a temporary table first, then moves them into the target table, each phase in
 * its own transaction on the shared connection.
 */
class InsertTempTableMode extends AbstractBatchWriter {
    // Rows buffered for the bulk copy path
    private Vector<Vector> batchRows;

    public InsertTempTableMode(AbstractRealDbDataAccess dataAccess, Logger4 logger, int batchSize) {
        super(dataAccess, logger, batchSize);
    }

    @Override
    public IntArrayBuilder transfer(ResultSet2 rows, Expression table, ColumnSpec[] columns, Integer[] columnIndexes, Context2 context) throws Exception {
        PreparedStatement statement = null;
        String tempSuffix = context.tempSuffix;
        if (StringUtils.isEmpty(tempSuffix)) {
            // Fallback suffix when the context gives none, so the temporary name never equals the
            // target name.
            tempSuffix = "cdata_d_temp";
        }

        String tempName;
        if (StringUtils.isEmpty(table.getSuffix())) {
            tempName = table.getName() + "_" + tempSuffix;
        } else {
            // A non-empty table suffix is repeated in the name, e.g. suffix "s", name "t", temp
            // suffix "x" gives "s_t_x".
            tempName = table.getSuffix() + "_" + table.getName() + "_" + tempSuffix;
        }

        Expression tempTable = Expression.builder(table.getPrefix(), table.getSuffix(), tempName).build();

        IntArrayBuilder result;
        try {
            if (this.logger != null) {
                this.logger.log(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "Begin to transfer rows into the table {0}.", new Object[]{table.getPath('[', ']')});
            }

            // Holds the raw connection lock across all three phases so no other writer interleaves
            // statements or changes auto-commit between them.
            synchronized (this.connection.getConnection()) {
                // Each phase saves auto-commit before Bulk.begin and restores it in finally, so
                // the caller's setting survives success and failure.
                boolean createAutoCommit = this.connection.isAutoCommit();

                Expression createdTable;
                try {
                    Bulk.begin(this.connection, true, context.options, this.logger);
                    // Passing true drops any leftover temporary table of the same name before
                    // creating it.
                    createdTable = this.createTempTable(table, tempTable, columns, true, context);
                    Bulk.commit(this.connection, true, context.options, this.logger);
                } catch (Exception e) {
                    Bulk.rollback(this.connection, true, context.options, this.logger, e);
                    throw e;
                } finally {
                    Bulk.restoreAutoCommit(this.connection, createAutoCommit);
                }

                // Prepared against the created table, which may differ from tempTable when the
                // connection clones the source table.
                statement = this.prepareStatement2(createdTable, columns, columnIndexes, context);
                Context2 rowContext = context.copy();
                // A negative row limit is clamped to zero on a copy, so the caller's context keeps
                // its own value.
                if (rowContext.maxRows < 0) {
                    rowContext.maxRows = 0;
                }

                // When a bulk copy object is returned, addBatchRow and executeBatchAndCount buffer
                // and send rows through it instead of the prepared statement.
                this.batchRows = null;
                this.keyProvider = this.connection.createBulkCopy(context.sourceSchema, context.targetSchema);
                if (this.keyProvider != null) {
                    this.keyProvider.resolveTableName(createdTable);
                    this.keyProvider.setColumns(Bulk.createColumnMapping(columns, columnIndexes));
                    if (this.logger != null) {
                        this.logger.log(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "Use the BulkCopy mode to insert data to temporary table {0}", new Object[]{this.keyProvider.getTableName()});
                    }
                }

                boolean insertAutoCommit = this.connection.isAutoCommit();

                try {
                    Bulk.begin(this.connection, false, context.options, this.logger);

                    try {
                        // The finally block calls ensureTable even if transferRows throws, so the
                        // structure is put back before the rollback.
                        this.connection.dropTableStructure(createdTable, context);
                        result = this.transferRows(statement, rows, columns, columnIndexes, rowContext);
                    } finally {
                        this.connection.ensureTable(createdTable, context);
                    }

                    Bulk.commit(this.connection, false, context.options, this.logger);
                } catch (Exception e) {
                    // The insert phase begins with false but rolls back with true.
                    Bulk.rollback(this.connection, true, context.options, this.logger, e);
                    throw e;
                } finally {
                    Bulk.restoreAutoCommit(this.connection, insertAutoCommit);
                }

                if (this.logger != null) {
                    this.logger.log(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "{0} row(s) is inserted into the temporary table {1}", new Object[]{result == null ? "0" : result.length + "", createdTable.getPath('[', ']')});
                }

                boolean finishAutoCommit = this.connection.isAutoCommit();

                try {
                    Bulk.begin(this.connection, true, context.options, this.logger);
                    // Moves the rows into the target within the final transaction; a failure here
                    // rolls back and the temporary table stays.
                    this.prepareTargetTable(createdTable, table, rows.getColumnSpecs(), context);
                    if (this.logger != null) {
                        this.logger.log(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "{0} row(s) is inserted into the table {1}.", new Object[]{result == null ? "0" : result.length + "", table.getPath('[', ']')});
                    }

                    if (createdTable != null) {
                        try {
                            if (Bulk.tableExists(this.connection, createdTable)) {
                                Bulk.dropTable(this.connection, createdTable);
                            }

                            if (this.logger != null) {
                                this.logger.log(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "The temporary table {0} is deleted.", new Object[]{createdTable.getPath('[', ']')});
                            }
                        } catch (Exception deleteError) {
                            Expression droppedTable = createdTable;
                            if (this.logger != null) {
                                this.logger.logLazy(2, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), () -> {
                                    return StringUtils.format("Unable to delete the temporary table: {0}. Error: {1}", true, new Object[]{droppedTable.getPath('[', ']'), StringUtils.errorMessage(deleteError)});
                                });
                            }
                        }
                    }

                    Bulk.commit(this.connection, true, context.options, this.logger);
                } catch (Exception e) {
                    Bulk.rollback(this.connection, true, context.options, this.logger, e);
                    throw e;
                } finally {
                    Bulk.restoreAutoCommit(this.connection, finishAutoCommit);
                }
            }
        } catch (Exception e) {
            if (this.logger != null) {
                this.logger.logLazy(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), () -> {
                    return "Unable to transfer rows. " + StringUtils.errorMessage(e);
                });
            }

            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }

        }

        // An empty builder is returned rather than null when no rows were counted.
        if (result == null) {
            result = new IntArrayBuilder();
        }

        return result;
    }

    @Override
    protected String buildStatementSql(Expression table, ColumnSpec[] columns, Integer[] columnIndexes, Context2 context) throws Exception {
        ColumnList<Column> insertColumns = new ColumnList<Column>();
        java.util.List<Expression2> values = new java.util.ArrayList<Expression2>();

        for(int i = 0; i < columns.length; ++i) {
            // An index of -1 marks a column that has no source and is left out of the insert.
            if (columnIndexes[i] != -1) {
                // Parameter names follow the position in columns, not the source index, so skipped
                // columns leave gaps, e.g. "@p1", "@p3".
                insertColumns.add(new ColumnRef(columns[columnIndexes[i]].getColumn()));
                values.add(new ColumnExpression("@p" + (i + 1)));
            }
        }

        ValuesStatement insert = new ValuesStatement(null);
        insert.setTable(table);
        insert.setColumns(insertColumns);
        insert.getRows().add(values.toArray(new Expression2[0]));
        return this.connection.buildSqlText(insert);
    }

    @Override
    protected IntArrayBuilder executeBatchAndCount(PreparedStatement statement) throws Exception {
        if (this.keyProvider == null) {
            return super.executeBatchAndCount(statement);
        } else {
            IntArrayBuilder result = new IntArrayBuilder();
            // With an empty or missing buffer nothing is sent and the returned length stays at its
            // initial value.
            if (this.batchRows != null && this.batchRows.size() > 0) {
                // Sends the buffered rows through the bulk copy
                ResultSet2 bufferedRows = Bulk.toRows(this.keyProvider.getColumns(), this.batchRows);
                Update update = new Update(bufferedRows, this.connection.dataConnection);
                this.keyProvider.writeToServer(update);
                // The count reports the buffered row count, not a count returned by the server.
                result.length = this.batchRows.size();
                // Cleared after a successful write so the next batch starts empty; on failure the
                // rows stay buffered.
                this.batchRows.clear();
            }

            return result;
        }
    }

    @Override
    protected void addBatchRow(PreparedStatement statement, Object[] values, int[] types) throws Exception {
        if (this.keyProvider == null) {
            super.addBatchRow(statement, values, types);
        } else {
            if (this.batchRows == null) {
                this.batchRows = new Vector<>();
            }

            Vector<Object> row = new Vector<>();

            // Copies the values into a new row because the values array may be reused for the next
            // row.
            for(int i = 0; i < values.length; ++i) {
                row.add(values[i]);
            }

            this.batchRows.add(row);
        }
    }

    private Expression createTempTable(Expression sourceTable, Expression tempTable, ColumnSpec[] columns, boolean dropExisting, Context2 context) throws Exception {
        if (dropExisting) {
            try {
                if (Bulk.tableExists(this.connection, tempTable)) {
                    Bulk.dropTable(this.connection, tempTable);
                }

                if (this.logger != null) {
                    this.logger.log(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "The temporary table {0} was dropped.", new Object[]{tempTable.getPath('[', ']')});
                }
            } catch (Exception e) {
                if (this.logger != null) {
                    this.logger.log(2, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "Unable to drop the temporary table {0}.", new Object[]{tempTable.getPath('[', ']')});
                }
            }
        }

        // Cloning is used only when the connection supports it and the drop-target option (1) is
        // not both allowed and permitted.
        if (this.transaction.capabilities.canCloneTable && (!context.allows(1) || !context.permits(1))) {
            // The clone may return a different expression, which is what the caller must use from
            // here on.
            tempTable = this.connection.createTempTable(sourceTable, tempTable, true, context);
        } else {
            this.transaction.createTable(tempTable, columns, context);
        }

        if (this.logger != null) {
            this.logger.log(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "The temporary table {0} was created.", new Object[]{tempTable.getPath('[', ']')});
        }

        return tempTable;
    }

    // An existing target table is dropped, truncated or kept and filled from the temporary table;
    // otherwise the temporary table is renamed to the target.
    private void prepareTargetTable(Expression tempTable, Expression targetTable, ColumnSpec[] columns, Context2 context) throws Exception {
        boolean targetExists = false;
        ColumnSpec[] existingColumns = null;

        try {
            existingColumns = this.connection.getColumns3(targetTable.getPrefix(), targetTable.getSuffix(), targetTable.getName(), (String)null);
        } catch (Exception e) {
            // treated as a missing table
        }

        targetExists = existingColumns != null && existingColumns.length > 0;
        if (targetExists) {
            // Dropping clears targetExists, so the temporary table is then renamed into place
            // instead of copied.
            if (context.allows(1) && context.permits(1)) {
                Bulk.dropTable(this.connection, targetTable);
                targetExists = false;
                if (this.logger != null) {
                    this.logger.log(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "Drop table {0}", new Object[]{targetTable.getPath('[', ']')});
                }
            } else if (context.allows(2) && context.requires(1)) {
                Bulk.truncateTable(this.connection, targetTable);
                if (this.logger != null) {
                    this.logger.log(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "Truncate table {0}", new Object[]{targetTable.getPath('[', ']')});
                }
            }
        }

        if (targetExists) {
            if (context.allows(1)) {
                // Schema alignment runs only when option 1 is allowed; the log line below is
                // written either way.
                this.transaction.ensureSchema(targetTable, columns, existingColumns, context);
            }

            if (this.logger != null) {
                this.logger.log(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "Ensure the schema for the table {0}", new Object[]{targetTable.getPath('[', ']')});
            }

            Bulk.copyRows(this.connection, tempTable, targetTable);
            if (this.logger != null) {
                this.logger.log(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "Copy table rows from table {0} to {1}", new Object[]{tempTable.getPath('[', ']'), targetTable.getPath('[', ']')});
            }
        } else {
            // The rename consumes the temporary table, so the later existence check in transfer
            // finds nothing to drop.
            Bulk.renameTable(this.connection, tempTable, targetTable);
            if (this.logger != null) {
                this.logger.log(5, LogCategory.DEFAULT.forConnection(this.connection.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "Rename table {0} to {1}", new Object[]{tempTable.getPath('[', ']'), targetTable.getPath('[', ']')});
            }
        }

    }
}
