package LorbeVel;

/**
 * A value node that points at a column of a table; it carries the column's name, table, alias and
 * display name.
 */
public class ColumnReference extends AbstractValueNode
{
    public ColumnReference( Column column, QueryNode queryNode, TableName tableName )
    {
        // The nullable flag comes from the pseudo-column check on the column's spec, and is set
        // only when both the info and the spec exist.
        this( column, column.getExpression(), column.getName(), tableName, column.getAlias(), null, queryNode );
        ColumnInfo columnInfo = column.getInfo();
        if ( columnInfo != null )
        {
            ColumnSpec spec = columnInfo.getColumn();
            if ( spec != null )
                setNullable( QueryUtils.isPseudoColumn( spec ) );
        }
    }

    ColumnReference( String name, TableName tableName )
    {
        this( null, null, name, tableName, name, null, null );
    }

    /**
     * Copy constructor used by createCopy. It also carries over the key indexes and the nullable
     * flag, which the base constructor does not.
     */
    protected ColumnReference( Expression3 expression ) throws Exception
    {
        this( expression.getIdentity(), expression.getSource(), expression.getName(), expression.getTable(),
                expression.getAlias(), expression.getDisplayName(), expression.getParent() );
        setKeyIndex( expression.getKeyIndex() );
        setSecondaryIndex( expression.getSecondaryIndex() );
        setNullable( expression.isNullable() );
    }

    protected ColumnReference( Expression2 expression, Expression2 expression2, String name, TableName tableName,
            String alias, String displayName, QueryNode queryNode )
    {
        super( expression, expression2, name, tableName, alias, displayName, queryNode );
    }

    public void copyFrom( Expression3 expression ) throws Exception
    {
        // Aggregates are never copied into a column reference.
        if ( expression.isAggregate() )
            return;
        // Having the same ordinal as the incoming expression means the column is matched twice, so
        // it is reported as ambiguous.
        if ( getOrdinal() == expression.getOrdinal() )
            QueryResolver2.throwAmbiguousColumn( getName(), getTable() );
        setOrdinal( expression.getOrdinal() );
        setName( expression.getName() );
        setTable( expression.getTable() );
    }

    @Override
    protected AbstractValueNode createCopy() throws Exception
    {
        return new ColumnReference( this );
    }

    public void onDetach() throws Exception
    {
    }

    @Override
    public String toString()
    {
        return "<" + getName() + ":" + getTable() + ":" + getDisplayName() + ">";
    }

    /**
     * Writes "[display].[name]", or just "[name]" when there is no display name.
     */
    public StringBuilder appendTo( StringBuilder builder ) throws Exception
    {
        if ( !QueryUtils.isEmpty( getDisplayName() ) )
            builder = appendBracketed( builder, getDisplayName() ).append( "." );
        return appendBracketed( builder, getName() );
    }

    public static StringBuilder appendBracketed( StringBuilder builder, String s )
    {
        String wrapped = TextUtils.replace( s, "]", "]]" );
        builder.append( "[" ).append( wrapped ).append( "]" );
        return builder;
    }
}
