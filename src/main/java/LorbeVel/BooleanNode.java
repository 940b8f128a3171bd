package LorbeVel;

/**
 * NOT over a condition (a BooleanExpression of the query) in the evaluation tree: its one child is
 * the negated condition; TRUE and FALSE swap, UNKNOWN stays UNKNOWN.
 */
class BooleanNode extends Container
{
    BooleanNode(BooleanExpression condition, QueryNode parent, Join join, boolean distinct)
    {
        super(condition.getName(), parent, condition, join, distinct);
    }

    @Override
    public Row evaluate(Target target) throws Exception
    {
        return evaluateRows(getLeftOperand().evaluate(target), null);
    }

    @Override
    public Row reduce(Target target) throws Exception
    {
        return evaluateRows(getLeftOperand().reduce(target), null);
    }

    /** The negation of the first value; the second is not used. */
    @Override
    protected Row applyOperator(Row op1, Row op2)
    {
        TriState value = truthOf(op1);
        return value == TriState.TRUE ? TriState.FALSE : value == TriState.FALSE ? TriState.TRUE : TriState.UNKNOWN;
    }

    @Override
    protected Row evaluateRows(Row left, Row right)
    {
        return applyOperator(left, right);
    }
}
