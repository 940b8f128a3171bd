package LorbeVel;

import java.util.List;

/**
 * EXISTS (sub-query): TRUE when the sub-query returns a row, FALSE when it returns none. A
 * sub-query that refers to columns of the outer query (outer references) is run again for each
 * outer row; one that does not keeps its first result.
 */
class MultiRowSubquery extends SubQueryNode
{
    // the outer columns the sub-query refers to
    private final List<SubqueryExpr> subqueries;

    MultiRowSubquery(List<SubqueryExpr> subqueries, WrappedValue source, String name, QueryNode parent,
            boolean correlated, ServiceContext2 serviceContext, QueryContext3 queryContext)
    {
        super(source, name, parent, correlated, subqueries == null || subqueries.isEmpty(), serviceContext, queryContext);
        this.subqueries = subqueries;
    }

    @Override
    protected AbstractValueNode createPlan(WrappedValue source, String name, QueryNode parent, boolean correlated,
            ServiceContext2 serviceContext, QueryContext3 queryContext)
    {
        return new MultiRowSubquery(this.subqueries, source, name, parent, correlated, serviceContext, queryContext);
    }

    /** Any result answers EXISTS, whatever its columns. */
    @Override
    protected boolean validateResult(ResultSet2 rs)
    {
        return true;
    }

    @Override
    protected Row buildResultNode(ResultSet2 rs) throws Exception
    {
        return rs.next() ? TriState.TRUE : TriState.FALSE;
    }

    /** One row is enough to answer EXISTS. */
    @Override
    protected ResultSet2 runSubQuery(boolean refresh, int maxRows) throws Exception
    {
        return super.runSubQuery(refresh, 1);
    }
}
