package LorbeVel;

/**
 * The join of a table to the tables before it in a FROM clause: the join type, the joined table,
 * the ON condition or USING columns, and an optional join hint.
 */
public class Join implements CopyableObject
{
    private final RowMode type;
    private final TableName table;
    private final Condition condition;
    private final ColumnList<String> using;
    private final String hint;

    public Join(RowMode type, TableName table, Condition condition)
    {
        this(type, table, condition, null, null);
    }

    public Join(RowMode type, TableName table, Condition condition, ColumnList<String> using, String hint)
    {
        this.type = type;
        this.table = table;
        this.condition = condition;
        this.using = using;
        this.hint = hint;
    }

    public RowMode getType()
    {
        return this.type;
    }

    public RowMode getJoinType()
    {
        return this.type;
    }

    /**
     * The joined table (the right side of the join).
     */
    public Expression getTable()
    {
        return (Expression) this.table;
    }

    public Expression getJoinedTable()
    {
        return this.getTable();
    }

    public Expression getRightTable()
    {
        return this.getTable();
    }

    public Expression getTarget()
    {
        return this.getTable();
    }

    public Expression getSource()
    {
        return this.getTable();
    }

    /**
     * The ON condition, or null.
     */
    public Condition getCondition()
    {
        return this.condition;
    }

    /**
     * The USING columns, or null.
     */
    public ColumnList<String> getUsing()
    {
        return this.using;
    }

    public ColumnList<String> getUsingColumns()
    {
        return this.using;
    }

    public ColumnList<String> getColumns()
    {
        return this.using;
    }

    public String getHint()
    {
        return this.hint;
    }

    public String getJoinHint()
    {
        return this.hint;
    }

    public String getModifier()
    {
        return this.hint;
    }

    public String getAlias()
    {
        return this.hint;
    }

    @Override
    public Object clone()
    {
        return new Join(this.type, this.table == null ? null : (TableName) ((Expression) this.table).clone(),
                this.condition == null ? null : (Condition) this.condition.clone(),
                this.using == null ? null : copyOf(this.using), this.hint);
    }

    @SuppressWarnings("unchecked")
    private static ColumnList<String> copyOf(ColumnList<String> list)
    {
        return (ColumnList<String>) list.clone();
    }
}
