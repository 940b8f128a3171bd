package LorbeVel;

/**
 * The OVER clause of a window function: PARTITION BY expressions, ORDER BY items and the
 * frame of rows the function is computed over.
 */
public class WindowSpec implements CopyableObject
{
    private final ColumnList<Expression2> partitionItems;
    private final ColumnList<OrderByItem> orderItems;
    private final WindowFrameSpec frame;

    public WindowSpec(ColumnList<Expression2> partitionItems, ColumnList<OrderByItem> orderItems, WindowFrameSpec frame)
    {
        this.partitionItems = partitionItems == null ? new ColumnList<Expression2>() : partitionItems;
        this.orderItems = orderItems == null ? new ColumnList<OrderByItem>() : orderItems;
        this.frame = frame;
    }

    public ColumnList<Expression2> getPartitionItems()
    {
        return this.partitionItems;
    }

    public Expression2[] getPartitionBy()
    {
        return this.partitionItems.toArray(new Expression2[0]);
    }

    public ColumnList<OrderByItem> getOrderItems()
    {
        return this.orderItems;
    }

    public OrderByItem[] getOrderBy()
    {
        return this.orderItems.toArray(new OrderByItem[0]);
    }

    /** The frame, or null for the default frame. */
    public WindowFrameSpec getFrame()
    {
        return this.frame;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone()
    {
        return new WindowSpec((ColumnList<Expression2>) this.partitionItems.clone(),
                (ColumnList<OrderByItem>) this.orderItems.clone(), this.frame);
    }
}
