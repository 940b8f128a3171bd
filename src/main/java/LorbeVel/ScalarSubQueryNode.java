package LorbeVel;

import java.util.List;

/**
 * Sub-query node that returns one value and fails when the sub-query yields more than one row.
 */
class ScalarSubQueryNode extends SubQueryNode
{
    private boolean scalarOnly;
    // the outer columns the sub-query refers to
    private List<SubqueryExpr> subqueries;
    private ColumnSpec cachedResult;
    private int parallelism;

	public ScalarSubQueryNode(boolean scalarOnly, List<SubqueryExpr> subqueries, WrappedValue result, String sql, QueryNode parent, boolean retryable, ServiceContext2 serviceContext, QueryContext3 queryContext) throws Exception
    {
        // Correlated with the outer row, so the value is never reused from one row to the next.
        super(result, sql, parent, retryable, false, serviceContext, queryContext);
        this.subqueries = subqueries;
        this.scalarOnly = scalarOnly;
        this.parallelism = queryContext.getState();
    }

	@Override
	protected AbstractValueNode createPlan(WrappedValue output, String sql, QueryNode parent, boolean retryable, ServiceContext2 serviceContext, QueryContext3 queryContext) throws Exception
    {
        return new ScalarSubQueryNode(this.scalarOnly, this.subqueries, output, sql, parent, retryable, serviceContext, queryContext);
    }

    @Override
    protected boolean validateResult(ResultSet2 results) throws Exception
    {
        return results.getColumnCount() == 1;
    }

    @Override
    protected Row buildResultNode(ResultSet2 results) throws Exception
    {
        ColumnSpec resultColumn = results.getColumns()[0];
        IndexedValue2 valueWrapper = results.next() ? new IndexedValue2(results.getValue(0), resultColumn.getType(), (this.getRuntime()).getSettings()) : TypedConstant.NULL;

        // A second row means a cardinality violation; an empty result gives NULL.
        if (results.next())
        {
            throw ErrorFactory2.toException(new DataSourceException("Cardinality violation: scalar sub-query returns more than one row. " + Database.createDefault().formatTree(this.getQueryText())));
        }

        if (this.cachedResult == null)
        {
            this.cachedResult = this.describeSpec(-1, resultColumn);
        }

        return valueWrapper;
    }

    public boolean isScalarQuery()
    {
        return this.scalarOnly;
    }

    @Override
    protected ColumnSpec buildSpec(int tableId, int streamId) throws Exception
    {
        // Scalar-only queries use the base caching; otherwise the result is computed once and
        // copied per call.
        if (this.isScalarQuery())
        {
            return super.buildSpec(tableId, streamId);
        }
        if (this.cachedResult == null)
        {
            try
            {
                this.parallelism = 2;//two rows are enough to detect a cardinality violation
                this.evaluate(false);//get the value(s) from the sub-query
            }
            finally
            {
                // The row limit is restored in finally so a failed run does not leave it at 2.
                this.parallelism = (this.getRuntime()).getState();
            }
        }
        return this.describeSpec(tableId, this.cachedResult);
    }

    @Override
    protected ResultSet2 runSubQuery(boolean skipProbeJoinLookup, int maxRows) throws Exception
    {
        // The requested maxRows is ignored; the row limit comes from parallelism instead.
        return super.runSubQuery(skipProbeJoinLookup, this.parallelism);
    }

    @Override
    protected ColumnSpec describeNamedSpec(int tableId, ColumnSpec resultColumn, String baseTypeName)
    {
        return ColumnSpec.copyWithValues(tableId, "", "", baseTypeName, baseTypeName, resultColumn);
    }
}
