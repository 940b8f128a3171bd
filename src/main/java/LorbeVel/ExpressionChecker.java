package LorbeVel;

/**
 * Rewrites quantified sub-query comparisons into the IN tests the query engine runs:
 * {@code x = ANY|SOME (query)} becomes {@code x IN (query)} and {@code x <> ALL (query)} becomes
 * {@code x NOT IN (query)}. Other comparisons are left as they are.
 */
class ExpressionChecker extends SqlTreeTransformer
{
    public void check(ExprParser statement) throws Exception
    {
        processStatement(statement);
    }

    @Override
    protected Condition rewriteCondition(Condition condition) throws Exception
    {
        Condition rv = super.rewriteCondition(condition);
        if (!(rv instanceof ConstantPredicate) || ((ConstantPredicate) rv).getQuantifier() == null)
            return rv;
        ConstantPredicate p = (ConstantPredicate) rv;
        String quantifier = p.getQuantifier();
        if (p.getOperator() == ComparisonOperator.EQUAL
                && ("ANY".equalsIgnoreCase(quantifier) || "SOME".equalsIgnoreCase(quantifier)))
            return new ConstantPredicate(p.getExpression(), p.getQuery(), ComparisonOperator.IN, p.isNegated());
        if (p.getOperator() == ComparisonOperator.NOT_EQUAL && "ALL".equalsIgnoreCase(quantifier))
            return new ConstantPredicate(p.getExpression(), p.getQuery(), ComparisonOperator.NOT_IN, p.isNegated());
        return rv;
    }
}
