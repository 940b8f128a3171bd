package LorbeVel;

import java.util.List;

/**
 * Sub-query node that returns one value and fails when the sub-query yields more than one row.
 */
class ScalarSubQueryNode extends SubQueryNodeBase
{
    private boolean scalarOnly;
    private ColumnSpec cachedResult;
    private int parallelism;

	public ScalarSubQueryNode(boolean scalarOnly, List<SubqueryExpr> subqueries, WrappedValue result, String sql, QueryNode parent, boolean retryable, ServiceContext2 serviceContext, QueryContext3 queryContext) throws Exception
    {
        super(subqueries, result, sql, parent, retryable, serviceContext, queryContext);
        this.scalarOnly = scalarOnly;
        this.parallelism = queryContext.getState();
    }

	@Override
	protected AbstractValueNode copyWith(WrappedValue output, String sql, QueryNode parent, boolean retryable, ServiceContext2 serviceContext, QueryContext3 queryContext) throws Exception
    {
        return new ScalarSubQueryNode(this.scalarOnly, this.getSubqueries(), output, sql, parent, retryable, serviceContext, queryContext);
    }

    @Override
    protected Row evalScalar(ResultSet2 results) throws Exception
    {
        ColumnSpec resultColumn = results.getColumns()[0];
        IndexedValue2 valueWrapper = results.next() ? new IndexedValue2(results.getValue(0), resultColumn.getType(), (this.getQueryContext()).getSettings()) : TypedConstant.NULL;

        // A second row means a cardinality violation; an empty result gives NULL.
        if (results.next())
        {
            throw ErrorFactory2.toException(new DataSourceException("Cardinality violation: scalar sub-query returns more than one row. " + Database.createDefault().formatStatement(this.getStatement())));
        }

        if (this.cachedResult == null)
        {
            this.cachedResult = this.buildResult(-1, resultColumn);
        }

        return valueWrapper;
    }

    @Override
    public boolean isScalarQuery()
    {
        return this.scalarOnly;
    }

    @Override
    protected ColumnSpec getCachedRows(int tableId, int streamId) throws Exception
    {
        // Scalar-only queries use the base caching; otherwise the result is computed once and
        // copied per call.
        if (this.isScalarQuery())
        {
            return super.getCachedRows(tableId, streamId);
        }
        if (this.cachedResult == null)
        {
            try
            {
                this.parallelism = 2;//two rows are enough to detect a cardinality violation
                this.execute(false);//get the value(s) from the sub-query
            }
            finally
            {
                // The row limit is restored in finally so a failed run does not leave it at 2.
                this.parallelism = (this.getQueryContext()).getState();
            }
        }
        return this.copyResult(tableId, this.cachedResult);
    }

    @Override
    protected ResultSet2 getRows(boolean skipProbeJoinLookup, int maxRows) throws Exception
    {
        // The requested maxRows is ignored; the row limit comes from parallelism instead.
        return super.getRows(skipProbeJoinLookup, this.parallelism);
    }

    @Override
    protected ColumnSpec createResult(int tableId, ColumnSpec resultColumn, String baseTypeName)
    {
        return ColumnSpec.copyWithValues(tableId, "", "", baseTypeName, baseTypeName, resultColumn);
    }
}
