package LorbeVel;

/**
 * The select-list item {@code table.*}: all the columns of one table of the FROM clause, or of
 * all of them when it has no table.
 */
public class StarExpression extends Assignment
{
    public StarExpression(TableName table)
    {
        super(table, "*");
    }

    /** The table whose columns are selected, or null for all tables. */
    public Expression getTableRef()
    {
        return this.getTable();
    }

    @Override
    public boolean matches(String columnName)
    {
        return columnName != null;
    }

    @Override
    public Object clone()
    {
        StarExpression copy = new StarExpression(this.getQualifier());
        copy.copyStateFrom(this);
        return copy;
    }
}
