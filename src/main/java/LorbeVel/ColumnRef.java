package LorbeVel;

/**
 * A reference to a column by name, optionally qualified by its table and aliased. In an
 * assignment (SET col = value, a VALUES column) it also carries the value, and the column's
 * default.
 */
public class ColumnRef extends Column
{
    private Expression2 value;
    private Expression2 defaultValue;

    public ColumnRef(String name)
    {
        this((TableName) null, name, null, null, null);
    }

    public ColumnRef(String name, String alias)
    {
        this((TableName) null, name, alias, null, null);
    }

    public ColumnRef(String name, Expression2 value)
    {
        this((TableName) null, name, null, value, null);
    }

    public ColumnRef(TableName table, String name)
    {
        this(table, name, null, null, null);
    }

    public ColumnRef(TableName table, String name, String alias)
    {
        this(table, name, alias, null, null);
    }

    public ColumnRef(TableName table, String name, Expression2 value)
    {
        this(table, name, null, value, null);
    }

    /**
     * A column of the table known by the given alias.
     */
    public ColumnRef(String tableAlias, String name, Expression2 value)
    {
        this(tableAlias == null ? null : Expression.create(tableAlias), name, null, value, null);
    }

    public ColumnRef(TableName table, String name, String alias, Expression2 value)
    {
        this(table, name, alias, value, null);
    }

    public ColumnRef(TableName table, String name, String alias, Expression2 value, Expression2 defaultValue)
    {
        super(name, alias, alias != null);
        this.setTable(table);
        this.value = value;
        this.defaultValue = defaultValue;
    }

    /**
     * Name of the qualifying table: its alias when it has one, else its name.
     */
    public String getTableAlias()
    {
        TableName table = this.getQualifier();
        if (table == null)
            return null;
        return table.getAlias() != null ? table.getAlias() : table.getName();
    }

    /**
     * The value assigned to the column, or null.
     */
    public Expression2 getExpression()
    {
        return this.value;
    }

    public Expression2 getDefaultValue()
    {
        return this.defaultValue;
    }

    public ColumnInfo getColumnInfo()
    {
        return this.getInfo();
    }

    public void setColumnInfo(ColumnInfo columnInfo)
    {
        this.setInfo(columnInfo);
    }

    public boolean matches(String columnName)
    {
        return columnName != null && columnName.equalsIgnoreCase(this.getName());
    }

    /**
     * True when the reference may expand into nested columns.
     */
    public boolean isRecursive()
    {
        return false;
    }

    @Override
    protected void copyFrom(Expression2 other)
    {
        if (other instanceof ColumnRef)
        {
            ColumnRef ref = (ColumnRef) other;
            this.value = ref.value == null ? null : (Expression2) ref.value.clone();
            this.defaultValue = ref.defaultValue;
            this.setInfo(ref.getInfo());
        }
    }

    @Override
    public Object clone()
    {
        ColumnRef copy = new ColumnRef(this.getQualifier(), this.getName(), this.hasAlias() ? this.getAlias() : null,
                null, null);
        copy.copyStateFrom(this);
        return copy;
    }

    @Override
    public String toString()
    {
        String table = this.getTableAlias();
        return table == null ? this.getName() : table + "." + this.getName();
    }
}
