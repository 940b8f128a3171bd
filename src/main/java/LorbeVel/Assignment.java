package LorbeVel;

/**
 * A column as the target of a value: a SET item, an INSERT column or a pivot column, with the
 * value given to it and the metadata of the column it resolved to.
 */
public class Assignment extends ColumnRef
{
    public Assignment(String name)
    {
        super(name);
    }

    public Assignment(String name, String alias)
    {
        super(name, alias);
    }

    public Assignment(String name, Expression2 value)
    {
        super(name, value);
    }

    public Assignment(TableName table, String name)
    {
        super(table, name);
    }

    public Assignment(TableName table, String name, ColumnInfo info)
    {
        super(table, name);
        this.setColumnInfo(info);
    }

    public Assignment(TableName table, String name, String alias, ColumnInfo info)
    {
        super(table, name, alias);
        this.setColumnInfo(info);
    }

    /**
     * Name of the column the value goes to.
     */
    public String getTargetName()
    {
        return this.getColumnName();
    }

    /**
     * The value given to the column.
     */
    public Expression2 getRight()
    {
        return this.getExpression();
    }

    /**
     * The output label: the alias, else the name.
     */
    public String getLabel()
    {
        return this.getAlias();
    }

    @Override
    public Object clone()
    {
        Assignment copy = new Assignment(this.getQualifier(), this.getName(), this.hasAlias() ? this.getAlias() : null,
                this.getColumnInfo());
        copy.copyStateFrom(this);
        return copy;
    }
}
