package LorbeVel;

/**
 * Puts a condition in place of a sub-query filter (the very object) wherever the statement holds
 * it; processStatement answers whether it was found.
 */
class SubqueryFilterReplacer extends ExpressionRewriter
{
    private final ConstantPredicate filter;
    private final Condition replacement;

    SubqueryFilterReplacer(ConstantPredicate filter, Condition replacement)
    {
        this.filter = filter;
        this.replacement = replacement;
    }

    @Override
    protected Condition rewriteCondition(final Condition con) throws Exception
    {
        if (con == filter)
        {
            return replacement;
        }
        return super.rewriteCondition(con);
    }
}
