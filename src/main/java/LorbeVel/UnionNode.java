package LorbeVel;

/**
 * A set operation (UNION, UNION ALL, INTERSECT, EXCEPT) of two queries as the parser reads it, with
 * the ORDER BY, LIMIT and OFFSET that apply to its result: a SetOperationQuery, which keeps the
 * operator, both sides and the order.
 */
public class UnionNode extends SetOperationQuery
{
    public UnionNode(AbstractLoadStatement left, BaseSqlTransformer context)
    {
        super(left, context);
    }

    @Override
    public void execute(NodeVisitor2 visitor) throws Exception
    {
        visitor.visit(this);
    }

    public SetOperator getOperation()
    {
        return getSource();
    }

    @Override
    public boolean hasSort()
    {
        return !getOrderItems().isEmpty();
    }

    public Expression2 getOffset()
    {
        return this.upperBound;
    }

    public void setOffset(Expression2 offset)
    {
        this.upperBound = offset;
    }

    @Override
    public Object clone()
    {
        UnionNode copy = new UnionNode(null, this.getContext());
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Node node)
    {
        super.copyFrom(node);
        // The operator, the order and both sides, as the set operation copies them.
        copyFrom((AbstractDatabaseCatalog) node);
    }
}
