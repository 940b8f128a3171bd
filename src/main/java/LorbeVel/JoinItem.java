package LorbeVel;

/**
 * A node in a chain of joins.
 */
public final class JoinItem implements CopyableObject
{
    private final FunctionExpression  function;

    /** The table name. */
    private final String              name;

    /** The columns of this join. */
    private final ColumnList<ColumnDefinition>        columns;

    /** The next join. */
    private final JoinItem            next;

    /**
     * Constructs a new join item.
     * <p>
     * @param joinType     The function expression.
     * @param tableName    The table name.
     * @param usingColumns The columns of this join.
     * @param nextJoin     The next join.
     */
    public JoinItem( FunctionExpression joinType, String tableName, ColumnList<ColumnDefinition> usingColumns, JoinItem nextJoin )
    {
        this.function = joinType;
        this.name     = tableName;
        this.columns  = usingColumns;
        this.next     = nextJoin;
    }

    // ---------- Public properties ----------

    public FunctionExpression getFunction()
    {
        return function;
    }

    public String getName()
    {
        return name;
    }

    public JoinItem getNext()
    {
        return next;
    }

    public ColumnList<ColumnDefinition> getColumns()
    {
        return columns;
    }

    /**
     * Searches a column with a given name.
     * <p>
     * @param columnName The column name to search.
     * @return The first column that matches the name, null if not found.
     */
    public ColumnDefinition findColumn( String columnName )
    {
        for (ColumnDefinition col : columns)
        {
            if ( StringUtil.sameText( columnName, col.name ) )
                return col;
        }

        return null;
    }

    /**
     * Searches a column that matches a given column.
     * <p>
     * @param column The column to search for.
     * @return The matched column, null if not found.
     */
    public ColumnDefinition findColumn( Column column )
    {
        TableName expr = column.getQualifier();

        String alias = "";

        if ( expr != null )
            alias = expr.getAlias();

        ColumnDefinition match = null;

        // A qualified column matches only when its alias equals this table name, compared by
        // sameText. An unqualified column is looked up by name alone.
        if ( ! StringUtil.isEmpty( alias ) )
        {
            if ( StringUtil.sameText( alias, name ) )
                match = findColumn( column.getColumnName() );
        }
        else
        {
            match = findColumn( column.getColumnName() );
        }

        return match;
    }

    /**
     * Checks if a given column matches with this table join.
     * <p>
     * @param column  The column to check.
     * @param hasNext Whether search the next join.
     * @return true if a column matches the given column.
     */
    public boolean matches( Column column, boolean hasNext )
    {
        // Looks in this join first. If nothing matches and hasNext is set, it follows the chain;
        // the first match anywhere gives true.
        ColumnDefinition m = findColumn( column );

        if ( m == null && hasNext && next != null )
            return next.matches( column, hasNext );

        return ( m != null );
    }

    /**
     * Clones the object.
     * <p>
     * @return The cloned object.
     */
    @Override
    public Object clone()
    {
        // A shallow copy that shares the function, the columns and the next item.
        return new JoinItem( function, name, columns, next );
    }

    /**
     * Returns this table as an expression.
     * <p>
     * @return this table as an expression.
     */
    public Expression toExpression()
    {
        return Expression.create( name );
    }
}
