package LorbeVel;

/**
 * Walks a statement and records whether it refers to special tables or functions; isClean is true
 * only when it found neither.
 */
class ReferenceScanner extends SqlTreeTransformer
{
    private boolean hasTableRef = false;
    private boolean hasFunctionRef = false;

    public boolean isClean()
    {
        return !hasTableRef && !hasFunctionRef;
    }

    @Override
    protected TableName rewriteFromClause(TableName ref) throws Exception
    {
        // Subqueries and qualified names are not checked directly and are left to the base
        // traversal.
        if (ref != null && !ref.hasSubQuery() && !ref.hasParent())
        {
            String name = ref.getName();
            if (ExpressionUtils.isSpecialName(name) || ExpressionUtils.isSpecialAlias(name))
            {
                hasTableRef = true;
                // Children of a matching node are not visited.
                return ref;
            }
        }
        return super.rewriteFromClause(ref);
    }

    @Override
    protected Column rewriteExpression(Column ref) throws Exception
    {
        if (ref instanceof FunctionExpression)
        {
            FunctionExpression function = (FunctionExpression)ref;
            if (SessionFunctionNames.isSessionFunction(function.getName()))
            {
                hasFunctionRef = true;
                return ref;
            }
        }
        return super.rewriteExpression(ref);
    }
}
