package LorbeVel;

/**
 * Turns arithmetic expressions into nested EXPR function calls whose arguments are the operator
 * text, then the rewritten left and right operands.
 */
class ExpressionRewriter extends ConditionRewriter
{
    @Override
    protected Expression2 rewriteExpr(Expression2 pExpr)
        throws Exception
    {
        if(pExpr instanceof ArithmeticExpression)
        {
            ArithmeticExpression arithmetic = (ArithmeticExpression)pExpr;
            Expression2 left = arithmetic.getLeft();
            Expression2 right = arithmetic.getRight();
            ColumnList args = new ColumnList();
            args.add(new ColumnExpression(ValueType.STRING, arithmetic.getOperator()));
            // Operands are rewritten recursively, so a+b*c becomes EXPR('+', a, EXPR('*', b, c)).
            args.add(rewriteExpr(left));
            args.add(rewriteExpr(right));
            return new FunctionExpression("EXPR", args);
        } else
        {
            return super.rewriteExpr(pExpr);
        }
    }

    @Override
    protected Column rewriteWrapped(WrappedExpression pExpr)
        throws Exception
    {
        // Assumes the wrapped expression is arithmetic; anything else fails the cast.
        ArithmeticExpression inner = (ArithmeticExpression)pExpr.getExpression();
        FunctionExpression function = (FunctionExpression)rewriteExpr(inner);
        if(pExpr.hasAlias())
            return new FunctionExpression(function.getName(), pExpr.getAlias(), function.getArguments(), function.getOptions());
        else
            return new FunctionExpression(function.getName(), function.getArguments(), function.getOptions());
    }

    @Override
    protected Column rewriteFunction(FunctionExpression pExpr)
        throws Exception
    {
        // Only an EXPR call holding a single arithmetic argument is flattened; its alias and
        // options are kept.
        if(StringTools.isEqual("EXPR", pExpr.getName()) && pExpr.getArguments().size() == 1 && (pExpr.getArguments().get(0) instanceof ArithmeticExpression))
        {
            FunctionExpression rewritten = (FunctionExpression)rewriteExpr((Expression2)pExpr.getArguments().get(0));
            return new FunctionExpression(pExpr.getName(), pExpr.getAlias(), rewritten.getArguments(), pExpr.getOptions());
        } else
        {
            return super.rewriteFunction(pExpr);
        }
    }
}
