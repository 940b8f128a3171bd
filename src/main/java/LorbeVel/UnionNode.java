package LorbeVel;

/**
 * A set operation (UNION, UNION ALL, INTERSECT, EXCEPT) of two queries, with the ORDER BY,
 * LIMIT and OFFSET that apply to its result.
 */
public class UnionNode extends AbstractLoadStatement
{
    private AbstractLoadStatement left;
    private AbstractLoadStatement right;
    private SetOperator operation;
    private ColumnList<OrderByItem> orderBy = new ColumnList<OrderByItem>();

    public UnionNode(AbstractLoadStatement left, BaseSqlTransformer context)
    {
        super(context);
        this.left = left;
    }

    @Override
    public void execute(NodeVisitor2 visitor) throws Exception
    {
        visitor.visit(this);
    }

    public AbstractLoadStatement getLeft()
    {
        return this.left;
    }

    public void setLeft(AbstractLoadStatement left)
    {
        this.left = left;
    }

    public AbstractLoadStatement getRight()
    {
        return this.right;
    }

    public void setRight(AbstractLoadStatement right)
    {
        this.right = right;
    }

    public SetOperator getOperation()
    {
        return this.operation;
    }

    public SetOperator getSource()
    {
        return this.operation;
    }

    public void setSource(SetOperator operation)
    {
        this.operation = operation;
    }

    /**
     * The result columns: those of the left query.
     */
    @Override
    public ColumnList<Column> createItems()
    {
        return this.left == null ? new ColumnList<Column>() : this.left.createItems();
    }

    @Override
    public Expression getSchema()
    {
        return this.left == null ? super.getSchema() : this.left.getSchema();
    }

    @Override
    public ColumnList<OrderByItem> getOrderItems()
    {
        return this.orderBy;
    }

    @Override
    public void setOrderItems(ColumnList<OrderByItem> orderBy)
    {
        this.orderBy = orderBy == null ? new ColumnList<OrderByItem>() : orderBy;
    }

    public ColumnList<OrderByItem> getOrderBy()
    {
        return this.orderBy;
    }

    @Override
    public boolean hasSort()
    {
        return !this.orderBy.isEmpty();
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
    @SuppressWarnings("unchecked")
    protected void copyFrom(Node node)
    {
        super.copyFrom(node);
        UnionNode source = (UnionNode) node;
        this.left = source.left == null ? null : (AbstractLoadStatement) source.left.clone();
        this.right = source.right == null ? null : (AbstractLoadStatement) source.right.clone();
        this.operation = source.operation;
        this.orderBy = (ColumnList<OrderByItem>) source.orderBy.clone();
    }
}
