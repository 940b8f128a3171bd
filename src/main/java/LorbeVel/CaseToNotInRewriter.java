package LorbeVel;

import java.util.List;

/**
 * Rewriter for the ReplaceCaseWithNotIn step.
 */
final class CaseToNotInRewriter extends AbstractJoinVisitor
{
    /**
     * Construct rewriter with the given parameters.
     *
     * @param context Context, where this rewriter is being applied.
     * @param errors Listener for errors.
     */
    public CaseToNotInRewriter(DataSource context,
        List<Exception> errors)
    {
        super(NodeType.ReplaceCaseWithNotIn,
            context, errors);
    }

    /**
     * Applies the rewrite to the given query.
     */
    @Override
    public void rewriteJoin(AbstractDatabaseCatalog join, ProviderContext state)
    {
        ExprParser sqlexp = new ExprParser(join);
        
        try
        {
            new NotEqualCaseRewriter().processStatement(sqlexp);
        }
        catch (Exception ot)
        {
            errors.add(ot);
        }
    }
    
    /**
     * Check if the query should be processed by the rewriter.
     *
     * @param join The AST subtree.
     * @return True when the query is a candidate for the rewriter.
     */
    @Override
    protected boolean isJoinCandidate(AbstractDatabaseCatalog join)
    {
        return isValidJoin(join);
    }
}
