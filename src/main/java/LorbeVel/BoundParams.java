package LorbeVel;

/**
 * One row read from a status table: its values in column order, the table function that read it
 * (which maps field names to values, also for the layout of another table) and the replicate
 * statement the row belongs to.
 */
class BoundParams
{
    public final ColumnSpec[] columns;
    public final Object[] values;
    private AbstractTableFunction resolver;
    private SelectNode owner;

    BoundParams(ColumnSpec[] columns, Object[] values)
    {
        this.columns = columns;
        this.values = values;
    }

    public void setResolver(AbstractTableFunction resolver)
    {
        this.resolver = resolver;
    }

    public void setOwner(SelectNode owner)
    {
        this.owner = owner;
    }

    public SelectNode getOwner()
    {
        return this.owner;
    }

    /** The value of the named field, as the table function that read the row gives it. */
    public Object resolve(String name) throws Exception
    {
        return this.resolver.evaluate(name, this);
    }
}
