package LorbeVel;

/**
 * A condition node of the evaluation tree built from a predicate of the query (its condition):
 * a comparison (WhereClause), AND/OR (LogicalExpressionNode) or NOT (BooleanNode). Its first child
 * is the left operand and its second the right one. Its value for a row is the
 * operator applied to the operand values (evaluateRows), unless a result was fixed beforehand
 * (setResult), which is then given for every row.
 */
abstract class Container extends ConfiguredNodeGroup
{
    private final Condition condition;
    /** The join the condition belongs to (its ON condition), or null. */
    private final Join join;
    /** Whether the condition is one of a DISTINCT query. */
    private final boolean distinct;
    /** The result fixed for every row; null while the operands decide. */
    private TriState result;

    protected Container(String name, QueryNode parent, Condition condition)
    {
        this(name, parent, condition, null, false);
    }

    protected Container(String name, QueryNode parent, Condition condition, Join join, boolean distinct)
    {
        super(name, parent);
        this.condition = condition;
        this.join = join;
        this.distinct = distinct;
    }

    /** The predicate of the query the node was built from. */
    public Condition getCondition()
    {
        return condition;
    }

    /** The join the condition belongs to; null for a condition of no join. */
    public Join getJoin()
    {
        return join;
    }

    @Override
    public boolean isDistinct()
    {
        return super.isDistinct() || distinct;
    }

    /** A join condition is grouped with its join. */
    @Override
    public boolean isGrouped()
    {
        return join != null;
    }

    /** A condition (WHERE, HAVING, ON) is no select-list item: the columns it compares are hidden. */
    @Override
    public boolean isHidden()
    {
        return true;
    }

    public Clause getLeftOperand()
    {
        return size() > 0 ? (Clause) get(0) : null;
    }

    public Clause getRightOperand()
    {
        return size() > 1 ? (Clause) get(1) : null;
    }

    public void setLeft(Clause left)
    {
        setOperand(0, left);
    }

    public void setRight(Clause right)
    {
        setOperand(1, right);
    }

    private void setOperand(int index, Clause operand)
    {
        while (size() <= index)
        {
            add(null);
        }
        set(index, (Row) operand);
    }

    /** The truth value a row value stands for: a boolean, else UNKNOWN. */
    static TriState truthOf(Row value)
    {
        if (value instanceof TriState)
        {
            return (TriState) value;
        }
        Object v = value == null || value.isNull() ? null : value.getValue();
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? TriState.TRUE : TriState.FALSE) : TriState.UNKNOWN;
    }

    /** Fixes the value of the condition for every row. */
    public void setResult(TriState result)
    {
        this.result = result;
    }

    /** The operator applied to the two operand values. */
    protected abstract Row applyOperator(Row op1, Row op2) throws Exception;

    /** The value of the condition for the left and right operand values. */
    protected abstract Row evaluateRows(Row left, Row right) throws Exception;

    @Override
    public Row evaluate(Target target) throws Exception
    {
        if (result != null)
        {
            return result;
        }
        return evaluateRows(getLeftOperand().evaluate(target), getRightOperand().evaluate(target));
    }

    /** The condition over aggregated operands (HAVING): the operator applied to their reduced values. */
    @Override
    public Row reduce(Target target) throws Exception
    {
        if (result != null)
        {
            return result;
        }
        return evaluateRows(getLeftOperand().reduce(target), getRightOperand().reduce(target));
    }
}
