package LorbeVel;

final class StdevpRewriter implements ExprEvaluator
{

    /**
     * Rebuilds a STDEVP_POP call as STDEVP with the same arguments in the same order and the same
     * context.
     */
    @Override
    public Expression2 plan(Column expr) throws Exception
    {
        FunctionExpression funcExpr = (FunctionExpression)expr;
        ColumnList<Expression2> args = new ColumnList<Expression2>();
        for (Expression2 o : funcExpr.getArguments())
        {
            args.add(o);
        }
        Expression2 result = new FunctionExpression("STDEVP",
            funcExpr.getAlias(),
            args);
        return result;
    }

    @Override
    public boolean supports(Column expr)
    {
        // The name match ignores case; any other function or non-function expression is not
        // handled.
        return (expr instanceof FunctionExpression)
            && StringUtils.equalsIgnoreCase("STDEVP_POP",
            expr.getName());
    }
}
