package LorbeVel;

/**
 * Takes the merge-join mark off every FROM source of the statement (Position.enabled), so no query
 * context caches their rows for a merge join; processStatement answers whether a mark was taken
 * off.
 */
class MergeJoinDisabler extends ExpressionRewriter
{
    private boolean disabled;

    @Override
    public boolean processStatement(Sql sql) throws Exception
    {
        disabled = false;
        boolean changed = super.processStatement(sql);
        return changed || disabled;
    }

    @Override
    protected Expression rewriteFromClause(final Expression exp) throws Exception
    {
        if (exp != null && exp.getPosition() != null && exp.getPosition().enabled)
        {
            exp.getPosition().enabled = false;
            disabled = true;
        }
        return super.rewriteFromClause(exp);
    }
}
