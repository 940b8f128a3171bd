package LorbeVel;

import java.util.List;

/**
 * Turns correlated scalar subqueries in a select list into LEFT JOINs against a grouped derived
 * table. The derived tables are named NESTED_QUERY1, NESTED_QUERY2 and so on, counted per rewriter
 * instance.
 */
public class AggregateSubqueryRewriter extends ExpressionVisitor {
    private int nestedQueryId = 1;

    public AggregateSubqueryRewriter(ExpressionVisitor parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(AbstractDatabaseCatalog statement, DataSource context, ProviderContext options) throws Exception {

        if (!(statement instanceof AbstractLoadStatement))
            return;

        // Both sides of a union are rewritten on their own.
        if (statement instanceof UnionNode) {
            UnionNode unionStatement = (UnionNode) statement;
            this.visit(unionStatement.getLeft(), context, options);
            this.visit(unionStatement.getRight(), context, options);
            return;
        }

        SelectNode queryBlock = (SelectNode) statement;

        ErrorCollectingVisitor2 worker =
                new ErrorCollectingVisitor2(this, errors, context, options);

        // rewrite all the subqueries, if any
        worker.rewriteColumns(queryBlock);

        ColumnList gc = queryBlock.getGroupBy();
        // queries that already group are left alone
        if(gc != null && gc.size() > 0) return;

        // now iterate over the select list and find potential aggregate subqueries
        ColumnList columns = queryBlock.createItems();

        for(int i=0;i < columns.size();i++) {
            // only subquery columns are rewritten
            Column col = (Column) columns.get(i);

            if (col instanceof ConstantExpression) {
                ConstantExpression c = (ConstantExpression)col;

                WrappedValue wrappedQuery = (WrappedValue)c.getValueExpression();
                AbstractLoadStatement subQuery = wrappedQuery.getWrapped();
                TableName outerQueryBlock = queryBlock.getSchema();
                TableName innerQueryBlock = subQuery.getSchema();
                ColumnList columns2 = new ColumnList();
                // only correlated subqueries are rewritten
                if (collectCorrelatedColumns(subQuery.getParameters(), innerQueryBlock, columns2)) {
                    // rewrite inner subquery by adding subfilters as columns
                    // rewrite outer subquery by adding predicates to the where clause
                    // rewrite join by replacing subquery with left join
                    // and adding filters to the where clause
                    ColumnList subColumns = subQuery.createItems();
                    Column col2 = (Column) subColumns.get(0);
                    String alias = c.hasAlias() ? c.getAlias() : null;
                    boolean isCount = false;

                    if (isAggregateFunction(col2)) {
                        FunctionExpression func = (FunctionExpression)col2;
                        if (StringUtils.equalsIgnoreCase("COUNT", func.getName()) || StringUtils.equalsIgnoreCase("COUNT_BIG", func.getName()))
                            isCount = true;

                        if (alias != null) {
                            FunctionExpression newfunc = new FunctionExpression(func.getName(), alias, func.getArguments(), func.hasAlias(), func.getDefaultValue());
                            subColumns.set(0, newfunc);
                        }
                        else
                            alias = col2.getAlias();
                    }
                    else {

                        // A non-aggregate subquery column is wrapped in MAX so the grouped derived
                        // table yields one value per group.
                        ColumnList arguments = new ColumnList();
                        arguments.add(subColumns.get(0));
                        if (alias == null)
                            alias = FunctionExpression.buildName("MAX", arguments);

                        FunctionExpression newfunc = new FunctionExpression("MAX", alias, arguments);
                        subColumns.set(0, newfunc);
                    }

                    Condition where = subQuery.getParameters();
                    // The correlated WHERE is taken out of the subquery and reused as the join
                    // condition. The correlated columns are added to the select list and the GROUP
                    // BY.
                    subQuery.setParameters((Condition)null);

                    subColumns.addAll(columns2);

                    // group the subquery by the correlated columns
                    for(int j=0;j < columns2.size();j++)
                        ((ColumnList)subQuery.getGroupBy()).add(columns2.get(j));

                    // A positive lower bound on the subquery is dropped, since the derived table
                    // is now joined on its groups.
                    if (subQuery.getLowerValue() > 0)
                        subQuery.setLowerBound((Expression2)null);

                    // set alias for nested query
                    String queryBlockAlias = "NESTED_QUERY" + (nestedQueryId++);
					
		            /*
                        A. rewrites the nested expression by adding columns into select list

                            SELECT O1.*,
                            	(SELECT SUM(O2.YEARLYINCOME) FROM CUSTOMER C2 JOIN ORDER2 O2 ON C2.CUSTOMERKEY = O2.CUSTOMERKEY WHERE O2.PRODUCTKEY = O1.PRODUCTKEY AND C2.STATE = C1.STATE) AS TOTAL
                            FROM CUSTOMER C1
                            JOIN ORDER2 O1 ON (C1.CUSTOMERKEY = O1.CUSTOMERKEY)
                            WHERE (C1.STATE = 'AK')

                            select data from subquery and push columns to the nested query
                            SELECT SUM(YEARLYINCOME), PRODUCTKEY, STATE
                            FROM CUSTOMER C2
                            JOIN ORDER2 O2 ON C2.CUSTOMERKEY = O2.CUSTOMERKEY
                            WHERE PRODUCTKEY = O1.PRODUCTKEY
                            GROUP BY PRODUCTKEY, STATE


                           select data from subquery and push columns to the nested query
                            SELECT O1.*
                            ,NESTED_QUERY1.TOTAL
                            FROM CUSTOMER C1
                            JOIN ORDER2 O1 ON C1.CUSTOMERKEY = O1.CUSTOMERKEY
                            LEFT JOIN (

                            SELECT SUM(YEARLYINCOME) AS TOTAL, PRODUCTKEY, STATE
                            FROM CUSTOMER C2
                            JOIN ORDER2 O2 ON C2.CUSTOMERKEY = O2.CUSTOMERKEY
                            GROUP BY PRODUCTKEY, STATE
                            ) NESTED_QUERY1 ON NESTED_QUERY1.PRODUCTKEY = O1.PRODUCTKEY AND NESTED_QUERY1.STATE = C1.STATE
                            WHERE C1.STATE = 'AK'
		             */

                    TableName table = new Expression.QueryBuilder(subQuery).setAlias(queryBlockAlias).build();

                    // create join using correlated columns
                    Condition innerWhere = (Condition) ColumnFilter.rewrite(where, null, new JoinCondition(innerQueryBlock, TableName.builder(queryBlockAlias).build()));

                    // add the newly generated join clause to the select source
                    queryBlock.setFrom(ColumnFilter.join(outerQueryBlock, table, RowMode.LEFT, innerWhere));

                    // For COUNT, a row with no join match would give NULL. The CASE expression
                    // turns that into 0 to keep the subquery's count semantics.
                    if (isCount) {
                        FunctionExpression newFunction = buildCaseExpression(queryBlockAlias, alias);
                        columns.set(i, newFunction);
                    }
                    else
                        columns.set(i, new Assignment(TableName.builder(queryBlockAlias).build(), alias));
                }
            }
        }
    }

    private boolean isAggregateFunction(Column col) {
        if (col instanceof FunctionExpression && (ColumnLoader.isAggregate(((FunctionExpression)col).getName())))
            return true;

        return false;
    }

    private boolean collectCorrelatedColumns(Expression2 condition, TableName queryBlock, ColumnList<Column> columns) {

        // Both sides of a logical condition must be supported. A constant predicate or an EXISTS
        // anywhere blocks the whole rewrite.
        if (condition instanceof LogicalCondition) {
            LogicalCondition logical = (LogicalCondition)condition;
            if (!collectCorrelatedColumns(logical.getLeft(), queryBlock, columns))
                return false;

            if (!collectCorrelatedColumns(logical.getRight(), queryBlock, columns))
                return false;
        }
	    /*
    	Unsupported expressions
	    */
        else if (condition instanceof ConstantPredicate) {
            return false;
        }
        else if (condition instanceof ExistsCondition) {
            return false;
        }

        else if (condition instanceof BooleanExpression) {
            BooleanExpression boolexpr = (BooleanExpression)condition;

            if (!collectCorrelatedColumns(boolexpr.getExpression(), queryBlock, columns))
                return false;
        }

        else if (condition instanceof ComparisonPredicate) {
            ComparisonPredicate cmp = (ComparisonPredicate)condition;
            // Only column references on either side that carry the inner block's table alias are
            // collected. The same column can be added more than once.
            if (cmp.getLeft() instanceof Assignment && ((Assignment)(cmp.getLeft())).getTable() != null) {
                Assignment colref = (Assignment)cmp.getLeft();
                if (StringUtils.equalsIgnoreCase(queryBlock.getAlias(), colref.getTable().getAlias()))
                    columns.add(colref);
            }

            if (cmp.getRight() instanceof Assignment && ((Assignment)(cmp.getRight())).getTable() != null) {
                Assignment colref = (Assignment)cmp.getRight();
                if (StringUtils.equalsIgnoreCase(queryBlock.getAlias(), colref.getTable().getAlias()))
                    columns.add(colref);
            }
        }

        // Returns false when no correlated column has been collected, including for a null
        // condition.
        if (columns.isEmpty())
            return false;

        return true;
    }

    private FunctionExpression buildCaseExpression(String nestedQueryAlias, String colAlias) {
        ColumnList arguments = new ColumnList();

        Assignment colRef = new Assignment(TableName.builder(nestedQueryAlias).build(), colAlias);
        ComparisonPredicate pred = new ComparisonPredicate(colRef, ComparisonOperator.IS_NOT, ColumnExpression.nullLiteral());
        // Argument layout: a null first argument, then a WHEN test (alias IS NOT NULL), a THEN
        // value (the column), and an ELSE value of 0.
        arguments.add(null);
        arguments.add(pred);

        arguments.add(colRef);
        arguments.add(new ColumnExpression(new Value(ValueType.NUMBER, "0")));
        return new FunctionExpression("CASE", colAlias, arguments);
    }
}
