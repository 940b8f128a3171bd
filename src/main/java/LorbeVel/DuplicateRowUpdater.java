package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes rows one at a time with a parameterized statement built from buildWhereClause, inside one
 * transaction on the shared connection.
 */
class DuplicateRowUpdater extends AbstractBatchWriter {
    public DuplicateRowUpdater(AbstractRealDbDataAccess connection, Logger4 diag, int skippingMode) {
        super(connection, diag, skippingMode);
    }

    @Override
    public IntArrayBuilder transfer(ResultSet2 results, Expression targetTable, ColumnSpec[] sourcePrimaryKeys, Integer[] keyColumnMapping, Context2 ctx) throws Exception {
        IntArrayBuilder retVal = new IntArrayBuilder();
        // Holding the connection's lock keeps other threads from interleaving statements or
        // transaction changes with this batch.
        synchronized (this.connection.getConnection()) {
            String where = buildWhereClause(targetTable, sourcePrimaryKeys, keyColumnMapping);
            ExprParser whereParser = ExprParser.parse(where);

            // Build the prepared statement parameters
            ParamList parameters = new ParamList();
            SqlDialect listener = this.connection.getIdentifierCaseRules();
            boolean rawParameters = connection.getSettings().rawParameters;
            List<String> parameterNames = new ArrayList<String>();
            // Collects the @p parameters in their order of appearance, which is the order the
            // ParamList is filled and bound.
            for (ColumnExpression nodeVisitor : whereParser.getRoot().collectParameters()) {
                parameterNames.add(nodeVisitor.getName());
                parameters.add(new Param(rawParameters ? nodeVisitor.getName() : nodeVisitor.getQuotedName(listener), null));
            }

            // Grab the metadata for the select statement
            ColumnSpec[] columns = results.getColumns();

            // Iterate through the set of parameters for the prepared statement
            // to look up the columns
            int[] matchingSourcePrimaryKeys = new int[parameters.size()];
            // Maps each parameter back to its index in keyColumnMapping; -1 means no key matched.
            for (int j= 0; j < parameters.size(); j++) {
                // Grab the parameter column
                String parameterColumn = parameterNames.get(j);

                // Find the key whose parameter name matches
                matchingSourcePrimaryKeys[j] = -1;
                for (int k = 0; k < keyColumnMapping.length; k++) {
                    // Compares the name from its second character with "p" plus the mapped index,
                    // so parameter "@p3" matches the entry 3.
                    if (StringUtils.regionEquals(parameterColumn, 1, "p" + keyColumnMapping[k], 0)) {
                        matchingSourcePrimaryKeys[j] = k;
                        break;
                    }
                }
            }

            // Build a set of mappings from the primary keys in the select
            // columnset back to the parameter columnset
            int[] columnKeyMapping = new int[sourcePrimaryKeys.length];
            // Assumes sourcePrimaryKeys has at least keyColumnMapping.length entries;
            // findColumnIndex gives -1 when the result set lacks the column.
            for (int j = 0; j < keyColumnMapping.length; j++) {

                columnKeyMapping[j] = Bulk.findColumnIndex(results.getColumns(),
                        sourcePrimaryKeys[j].getColumn(),
                        ctx.caseInsensitive);
            }

            // Parameterized query
            QueryRef query = new QueryRef(whereParser, AbstractStatement.QUERY);

            // Set the autocommit mode based on the state of the ctx and the diag
            boolean originalAutocommitMode = this.connection.isAutoCommit();
            LogCategory logCtx = null;
            boolean enabled = false;
            try {
                logCtx = LogCategory.BULK.forConnection(this.connection.getUserConnectionId());
                enabled = this.logger != null && this.logger.isEnabled(5, logCtx);

                // Everything up to the commit runs in this transaction, so a failure on any row
                // rolls back the rows already written.
                Bulk.beginTransaction(this.connection, true, ctx.useTransaction, this.logger);

                // The table structure is dropped before the rows are written and ensureTable runs
                // after all of them succeed; keep that order.
                this.connection.dropTableStructure(targetTable, ctx);

                while (results.next()) {
                    ResultHandle statement = null;
                    ResultSet2 rs = null;
                    try {
                        // ---------------
                        // Prepare the parameters for the statement
                        StringBuilder messageValue = null;
                        for (int j = 0; j < matchingSourcePrimaryKeys.length; j++) {
                            // Grab the parameter
                            Param parameter = parameters.get(j);

                            // Retrieve the next value in the column list
                            int sourceIndex = columnKeyMapping[keyColumnMapping[matchingSourcePrimaryKeys[j]]];

                            // Grab the value
                            Object value = null;
                            ColumnSpec columnSpec = null;
                            // A result-set column that was not found binds null, and the log shows
                            // the value as unknown.
                            if (sourceIndex != -1) {
                                columnSpec = columns[sourceIndex];
                                value = results.getValue(sourceIndex);
                            }

                            // Set the value into the parameter
                            parameter.setValue(value);
                            parameter.setDataType(sourcePrimaryKeys[keyColumnMapping[matchingSourcePrimaryKeys[j]]].getDataType());

                            // If the logger is enabled, log the parameter being set
                            if (enabled) {
                                if (messageValue == null) {
                                    messageValue = new StringBuilder();
                                } else {
                                    messageValue.append(", ");
                                }
                                if (columnSpec == null) {
                                    messageValue.append(MessageFormatter.format(
                                            "[Parameter Column:{0}, DataType:{1}, Value:{2}]",
                                            parameter.getName(),
                                            "<UNKNOWN>",
                                            "<NULL>"));
                                } else {
                                    messageValue.append(MessageFormatter.format(
                                            "[Parameter Column:{0}, DataType:{1}, Value:{2}]",
                                            columnSpec.getColumn(),
                                            columnSpec.getDataType(),
                                            value == null ? "<NULL>" : value));
                                }
                            }
                        }

                        // If the log is enabled, log the parameter being set
                        if (enabled) {
                            // messageValue is non-null here only when at least one parameter
                            // exists; with none, this line would throw.
                            this.logger.log(5,
                                    logCtx,
                                    MessageFormatter.format("Prepared Parameters: {0}.", messageValue.toString()));
                        }
                        // ---------------

                        // ---------------
                        // Perform the actual query
                        statement = this.connection.createCommand(query);
                        rs = this.connection.executeQuery(statement, parameters, 0);
                        // Affected-row counts from every row add up into the returned length.
                        retVal.length += rs.getUpdateCount();
                        // ---------------
                    }
                    catch (Exception ex) {
                        if (this.logger != null) {
                            this.logger.logLazy(2, logCtx, () ->
                                    StringUtils.format("Updating duplicate row is failed. Error:{0}",
                                            true,
                                            StringUtils.getMessage(ex)));
                        }
                        // The error is logged and rethrown so the outer block rolls back the whole
                        // transaction.
                        throw ex;
                    }
                    finally {
                        if (rs != null) {
                            rs.close();
                        }
                        if (statement != null) {
                            statement.close();
                        }
                    }
                }

                this.connection.ensureTable(targetTable, ctx);

                // Commit the changes
                Bulk.commitTransaction(this.connection, true, ctx.useTransaction, this.logger);
            }
            catch (Exception ex) {
                // Abort the transaction
                Bulk.rollbackTransaction(this.connection, true, ctx.useTransaction, this.logger, ex);
                throw ex;
            }
            finally {
                // Put the autocommit mode back
                Bulk.restoreAutoCommit(this.connection, originalAutocommitMode);
            }
            if (enabled) {
                this.logger.log(5, logCtx, "Updating duplicate row is successful. Effected Row: {0}", retVal.length);
            }

        }
        return retVal;
    }

    @Override
    protected String buildStatementSql(Expression targetTable, ColumnSpec[] sourcePrimaryKeys, Integer[] keyColumnMapping, Context2 ctx) throws Exception {
        // Not used here; transfer builds its statement through buildWhereClause.
        return null;
    }

    // Builds the parameterized statement: key columns form the condition, the other columns the assignments
    protected String buildWhereClause(Expression targetTable, ColumnSpec[] sourceColumns, Integer[] keyColumnMapping) throws Exception {
        SubqueryTable updExpr = new SubqueryTable(null);

        // Update the fields
        ColumnList<ColumnRef> values = new ColumnList<ColumnRef>();
        Condition where = null;

        // Build it up
        for (int j = 0; j < keyColumnMapping.length; j++) {
            // Grab the index
            if (keyColumnMapping[j] != -1) {
                // Grab the column spec
                ColumnSpec column = sourceColumns[keyColumnMapping[j]];

                // Fixed-scale columns become "col = @pN" terms joined with AND; every other mapped
                // column becomes a "col = @pN" assignment.
                if (column.isFixedScale()) {
                    // Build the where expression
                    ComparisonPredicate bp = new ComparisonPredicate(new ColumnRef(column.getColumn()),
                            ComparisonOperator.EQUAL,
                            new ColumnExpression("@p" + keyColumnMapping[j]));

                    if (where == null) {
                        where = bp;
                    } else {
                        where = new LogicalCondition(where, BoolOp.And, bp);
                    }
                } else {
                    values.add(new ColumnRef(column.getColumn(), new ColumnExpression("@p" + keyColumnMapping[j])));
                }
            }
        }

        // With no fixed-scale (key) column there is nothing to match a row by, and an UPDATE
        // without WHERE would rewrite every row of the table.
        if (where == null) {
            throw new ConnectorException("updateDuplicateRow", "No key column is mapped, so the rows to update can not be matched.");
        }

        // Update the query
        updExpr.setAssignments(values);
        updExpr.setTable(targetTable);
        updExpr.setCondition(where);

        // Convert the value to a SQL string
        Database em = Database.createDefault();
        em.runCommand(updExpr);
        return em.describeSql();
    }

}
