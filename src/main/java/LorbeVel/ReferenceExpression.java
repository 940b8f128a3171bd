package LorbeVel;

/**
 * A select-list item whose value is a constant computed ahead of the query, kept under the
 * name the item had.
 */
public class ReferenceExpression extends Column
{
    private final Literal operand;

    public ReferenceExpression(Literal operand)
    {
        this(null, operand);
    }

    public ReferenceExpression(String alias, Literal operand)
    {
        super(alias, alias, alias != null);
        this.operand = operand;
    }

    public Literal getOperand()
    {
        return this.operand;
    }

    public Literal getArgument()
    {
        return this.operand;
    }

    /**
     * The constant value.
     */
    public Value getValue()
    {
        return this.operand == null ? Value.nullValue() : this.operand.getValue();
    }

    public String getLabel()
    {
        return this.getAlias();
    }

    @Override
    public boolean isConstant()
    {
        return true;
    }

    @Override
    public SqlValue evaluate()
    {
        return this.getValue();
    }

    @Override
    public Object clone()
    {
        ReferenceExpression copy = new ReferenceExpression(this.getAlias(), this.operand);
        copy.copyStateFrom(this);
        return copy;
    }
}
