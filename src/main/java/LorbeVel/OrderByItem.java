package LorbeVel;

/**
 * One item of an ORDER BY list: the expression, its sort order and where NULLs go.
 */
public class OrderByItem implements CopyableObject
{
    private final Expression2 expression;
    private final SortOrder sortOrder;
    private final boolean ascending;
    private final boolean nullsFirst;

    public OrderByItem(Expression2 expression, SortOrder sortOrder, boolean ascending, boolean nullsFirst)
    {
        this.expression = expression;
        this.sortOrder = sortOrder;
        this.ascending = ascending;
        this.nullsFirst = nullsFirst;
    }

    public Expression2 getExpression()
    {
        return this.expression;
    }

    public Expression2 getValue()
    {
        return this.expression;
    }

    public SortOrder getSortOrder()
    {
        return this.sortOrder;
    }

    public SortOrder getMetadata()
    {
        return this.sortOrder;
    }

    public boolean isAscending()
    {
        return this.ascending;
    }

    public boolean isNullsFirst()
    {
        return this.nullsFirst;
    }

    /**
     * Name of the ordered column, or of the expression.
     */
    public String getColumnName()
    {
        if (this.expression instanceof ColumnRef)
            return ((ColumnRef) this.expression).getColumnName();
        return this.expression == null ? null : this.expression.getName();
    }

    @Override
    public Object clone()
    {
        return new OrderByItem(this.expression == null ? null : (Expression2) this.expression.clone(), this.sortOrder,
                this.ascending, this.nullsFirst);
    }

    @Override
    public String toString()
    {
        return this.expression + (this.sortOrder == SortOrder.Desc ? " DESC" : " ASC");
    }
}
