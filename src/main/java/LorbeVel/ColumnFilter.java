package LorbeVel;

/**
 * Helpers that rewrite parts of a statement tree: expression trees by a matcher, conditions
 * joined with AND, and the join chain of a FROM clause.
 */
final class ColumnFilter
{
    private ColumnFilter()
    {
    }

    /**
     * Rewrites an expression tree: each node the matcher matches is replaced by its rewrite,
     * others are kept with their children rewritten. A node whose children did not change is
     * returned as it is, so callers can tell a change by identity.
     */
    public static Expression2 applyFilter(Expression2 expression, Expression2 parent, ExpressionMatcher matcher)
            throws Exception
    {
        if (expression == null)
            return null;
        if (matcher.matches(expression, parent))
            return matcher.rewrite(expression, parent);
        if (expression instanceof ComparisonPredicate)
        {
            ComparisonPredicate p = (ComparisonPredicate) expression;
            Expression2 left = applyFilter(p.getLeft(), p, matcher);
            Expression2 right = applyFilter(p.getRight(), p, matcher);
            Expression2 extra = applyFilter(p.getExtraOperand(), p, matcher);
            if (left == p.getLeft() && right == p.getRight() && extra == p.getExtraOperand())
                return p;
            if (p instanceof ConstantPredicate)
            {
                ConstantPredicate c = (ConstantPredicate) p;
                return c.getQuantifier() != null
                        ? new ConstantPredicate(left, c.getQuery(), c.getOperator(), c.getQuantifier())
                        : new ConstantPredicate(left, c.getQuery(), c.getOperator(), c.isNegated());
            }
            return new ComparisonPredicate(left, p.getOperator(), p.getQuantifier(), p.isNegated(), right, extra);
        }
        if (expression instanceof FunctionExpression)
        {
            FunctionExpression f = (FunctionExpression) expression;
            ColumnList<Expression2> arguments = rewriteAll(f.getArguments(), f, matcher);
            return arguments == f.getArguments() ? f
                    : new FunctionExpression(f.getName(), f.getAlias(), arguments, f.isAliased(), f.getDefaultValue());
        }
        if (expression instanceof AliasExpression)
        {
            AliasExpression f = (AliasExpression) expression;
            ColumnList<Expression2> arguments = rewriteAll(f.getArguments(), f, matcher);
            if (arguments == f.getArguments())
                return f;
            RowList<Expression2> list = new RowList<Expression2>();
            list.addAll(arguments);
            return new AliasExpression(f.getFunctionName(), f.hasAlias() ? f.getAlias() : null, list);
        }
        if (expression instanceof ArithmeticExpression)
        {
            ArithmeticExpression a = (ArithmeticExpression) expression;
            Expression2 left = applyFilter(a.getLeft(), a, matcher);
            Expression2 right = applyFilter(a.getRight(), a, matcher);
            return left == a.getLeft() && right == a.getRight() ? a : new ArithmeticExpression(a.getOperator(), left, right);
        }
        if (expression instanceof CompositeTask)
        {
            Expression2[] steps = ((CompositeTask) expression).getSteps();
            Expression2[] rewritten = null;
            for (int i = 0; i < steps.length; i++)
            {
                Expression2 step = applyFilter(steps[i], expression, matcher);
                if (step != steps[i])
                {
                    if (rewritten == null)
                        rewritten = steps.clone();
                    rewritten[i] = step;
                }
            }
            return rewritten == null ? expression : new CompositeTask(rewritten);
        }
        return expression;
    }

    private static ColumnList<Expression2> rewriteAll(ColumnList<Expression2> items, Expression2 parent,
            ExpressionMatcher matcher) throws Exception
    {
        ColumnList<Expression2> result = null;
        for (int i = 0; i < items.size(); i++)
        {
            Expression2 item = applyFilter(items.get(i), parent, matcher);
            if (item != items.get(i))
            {
                if (result == null)
                {
                    result = new ColumnList<Expression2>();
                    result.addAll(items);
                }
                result.set(i, item);
            }
        }
        return result == null ? items : result;
    }

    public static Expression2 rewrite(Expression2 expression, Expression2 parent, ExpressionMatcher matcher)
            throws Exception
    {
        return applyFilter(expression, parent, matcher);
    }

    public static Expression2 apply(Expression2 expression, Expression2 parent, ExpressionMatcher matcher)
            throws Exception
    {
        return applyFilter(expression, parent, matcher);
    }

    /**
     * Both conditions joined with AND; either alone when the other is null.
     */
    public static Expression2 combine(Expression2 first, Expression2 second)
    {
        if (first == null)
            return second;
        if (second == null)
            return first;
        return new LogicalCondition(first, BoolOp.And, second);
    }

    /**
     * True for a join condition made of column = column comparisons only (joined with AND).
     */
    public static boolean isEquiJoin(Expression2 condition)
    {
        if (condition instanceof LogicalCondition)
        {
            LogicalCondition and = (LogicalCondition) condition;
            return and.getOperator() == BoolOp.And && isEquiJoin(and.getLeft()) && isEquiJoin(and.getRight());
        }
        if (!(condition instanceof ComparisonPredicate))
            return false;
        ComparisonPredicate p = (ComparisonPredicate) condition;
        return p.getOperator() == ComparisonOperator.EQUAL && isColumn(p.getLeft()) && isColumn(p.getRight());
    }

    private static boolean isColumn(Expression2 expression)
    {
        return expression instanceof ColumnRef
                || (expression instanceof Column && !((Column) expression).hasExpression());
    }

    /**
     * The FROM item with one more table joined at the end of its join chain.
     */
    public static Expression join(TableName from, TableName table, RowMode type, Condition condition)
    {
        Join current = from.getPredicate();
        Join next = current == null
                ? new Join(type, table, condition)
                : new Join(current.getType(), join(current.getTable(), table, type, condition), current.getCondition(), current.getUsing(), current.getHint());
        return TableName.builderFrom(from).setPredicate(next).build();
    }

    /**
     * The FROM item with one join of its chain replaced by another.
     */
    public static Expression replace(Expression from, Join join, Join replacement)
    {
        Join current = from.getPredicate();
        if (current == null)
            return from;
        Join next;
        if (current == join)
            next = replacement;
        else
        {
            Expression table = current.getTable();
            Expression replaced = table == null ? null : replace(table, join, replacement);
            if (replaced == table)
                return from;
            next = new Join(current.getType(), replaced, current.getCondition(), current.getUsing(), current.getHint());
        }
        return Expression.builderFrom(from).setPredicate(next).build();
    }
}
