package LorbeVel;

import java.util.List;

/**
 * Evaluates "column IN (sub-query)" when the sub-query is read as an IN list (InListFilter): the
 * distinct values it returns are pushed as an IN condition on the column of the target table.
 */
class InListEvaluator extends AbstractPredicateEvaluator
{
    InListEvaluator(WhereClause clause, TableName target, EvaluationScope scope, QueryContext3 options, boolean negated,
            boolean isMatched)
    {
        super(clause, target, scope, options, negated, isMatched);
    }

    /** Only a column of the target table is filtered. */
    @Override
    protected boolean matchesNode(Clause node, boolean matched)
    {
        if (!(node instanceof Expression3))
        {
            return false;
        }
        Expression table = ((Expression3) node).getTable();
        return table != null && QueryUtils.equalsIgnoreCase(table.getAlias(), this.target.getAlias());
    }

    @Override
    protected ExpressionSet evaluate(Clause left, Clause right, boolean freeze, boolean flag) throws Exception
    {
        Expression3 column = (Expression3) left;
        InListFilter filter = (InListFilter) right;
        Expression2[] items = new Expression2[] { column.getExpression() };
        // Collecting stays off while the values are read, so the whole list is read at once.
        filter.disableCollect();
        try
        {
            List<Expression2[]> values = filter.getInFilterValues(freeze);
            ExpressionSet result = this.context.buildInSet((Expression) this.target,
                    new SearchScope(SearchScope.Level.Ultimate, -1), items, null, values, null, flag, getCachedResult(),
                    this.options);
            if (result != null)
            {
                return result;
            }
        }
        finally
        {
            filter.enableCollect();
        }
        // An empty list matches no row.
        setResultFalse();
        CriteriaMap criteria = null;
        if (this.isConstant)
        {
            setArgs(new Expression3[] { column });
            setArgsList(filter.getFilterExpressions(freeze));
            criteria = this.context.buildCriteria((Expression) this.target, this.scope, this.options, getArgs(), getArgsList());
        }
        return new ExpressionSet(this.isConstant, "FALSE", getCachedResult(), criteria, this.options);
    }
}
