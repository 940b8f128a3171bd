package LorbeVel;

import java.util.List;

/**
 * Evaluates "column IN (value, ...)" with a list of values (InSubqueryCriteria): each value is a
 * row of one value, pushed as an IN condition on the column of the target table (which
 * InListEvaluator.matchesNode checks).
 */
class ScalarInEvaluator extends InListEvaluator
{
    ScalarInEvaluator(WhereClause clause, TableName target, EvaluationScope scope, QueryContext3 options,
            boolean negated, boolean isMatched)
    {
        super(clause, target, scope, options, negated, isMatched);
    }

    @Override
    protected ExpressionSet evaluate(Clause left, Clause right, boolean negated, boolean flag) throws Exception
    {
        Expression3 column = (Expression3) left;
        InSubqueryCriteria list = (InSubqueryCriteria) right;
        ProcessListener listener = this.pushdown.getEnvironment();
        if (this.isConstant)
        {
            setArgs(new Expression3[] { column });
            setArgsList(list.getTargets(listener, true));
        }
        List<Expression2[]> values = list.getTargetValues(listener, true);
        if (values == null || values.isEmpty())
        {
            // Values that cannot be pushed leave the condition to be evaluated locally.
            return null;
        }
        return this.context.buildInSet((Expression) this.target, new SearchScope(SearchScope.Level.Ultimate, -1),
                new Expression2[] { column.getExpression() }, getArgs(), values, getArgsList(), flag, getCachedResult(),
                this.options);
    }
}
