package LorbeVel;

/**
 * Base of the passes that rewrite a statement tree in place: the statement is walked by
 * {@link ExpressionRewriter}, and a pass overrides the hooks for the nodes it changes.
 * Statements may be intercepted as any statement ({@link #visit(AbstractDatabaseCatalog)}) and
 * FROM items as table names ({@link #rewriteFromClause(TableName)}).
 */
abstract class SqlTreeTransformer extends ExpressionRewriter
{
    protected SqlTreeTransformer()
    {
    }

    @Override
    protected boolean visit(Node node) throws Exception
    {
        return this.visit((AbstractDatabaseCatalog) node);
    }

    /**
     * Rewrites a statement; statements that are no query tree nodes are left as they are.
     */
    protected boolean visit(AbstractDatabaseCatalog statement) throws Exception
    {
        return statement instanceof Node && super.visit((Node) statement);
    }

    @Override
    protected Expression rewriteFromClause(Expression table) throws Exception
    {
        return (Expression) this.rewriteFromClause((TableName) table);
    }

    protected TableName rewriteFromClause(TableName table) throws Exception
    {
        return super.rewriteFromClause((Expression) table);
    }
}
