package LorbeVel;

/**
 * An AND or OR of two conditions (a LogicalCondition of the query) in the evaluation tree, with
 * SQL's three-valued logic: AND is FALSE when either side is FALSE, OR is TRUE when either side is
 * TRUE, and UNKNOWN otherwise unless both sides decide it.
 */
class LogicalExpressionNode extends Container
{
    LogicalExpressionNode(LogicalCondition condition, QueryNode parent, Join join, boolean distinct)
    {
        super(condition.getName(), parent, condition, join, distinct);
    }

    public BoolOp getOperator()
    {
        return ((LogicalCondition) getCondition()).getOperator();
    }

    @Override
    protected Row applyOperator(Row op1, Row op2)
    {
        TriState left = truthOf(op1);
        TriState right = truthOf(op2);
        if (getOperator() == BoolOp.Or)
        {
            if (left == TriState.TRUE || right == TriState.TRUE)
            {
                return TriState.TRUE;
            }
            return left == TriState.FALSE && right == TriState.FALSE ? TriState.FALSE : TriState.UNKNOWN;
        }
        if (left == TriState.FALSE || right == TriState.FALSE)
        {
            return TriState.FALSE;
        }
        return left == TriState.TRUE && right == TriState.TRUE ? TriState.TRUE : TriState.UNKNOWN;
    }

    @Override
    protected Row evaluateRows(Row left, Row right)
    {
        return applyOperator(left, right);
    }
}
