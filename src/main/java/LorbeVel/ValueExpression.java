package LorbeVel;

/**
 * A value given to a function or column at run time, converted for the column type it goes to.
 * A subclass computes the value by overriding either {@link #evaluate} or {@link #getValue}.
 */
public abstract class ValueExpression
{
    /**
     * The value for a column of the given type, read from the given rows when it depends on them.
     */
    public Object evaluate(ColumnType targetType, ResultSet2 source) throws Exception
    {
        return getValue(targetType, source instanceof CacheResultSet ? (CacheResultSet) source : null);
    }

    /**
     * The type of the value for the given column type: {@link #resolveType(ColumnType)}.
     */
    public ResolvedType evaluate(ColumnType targetType) throws Exception
    {
        return resolveType(targetType);
    }

    public Object getValue(ColumnType targetType, CacheResultSet source) throws Exception
    {
        return evaluate(targetType, source);
    }

    /**
     * The format the value is written in for the given column type; null when the value has no
     * format of its own and the column's applies.
     */
    public ResolvedType getFormatSpec(ColumnType preferredType) throws Exception
    {
        return null;
    }

    /**
     * The type of the value; null when it takes the type of the column it goes to.
     */
    public ResolvedType getTypeInfo(ColumnType preferredType) throws Exception
    {
        return resolveType(preferredType);
    }

    public boolean isConstant() throws Exception
    {
        return false;
    }

    /**
     * The type of the value for the given column type (its format, unless a subclass works the
     * type out otherwise); null when it takes the type of the column it goes to.
     */
    public ResolvedType resolveType(ColumnType preferredType) throws Exception
    {
        return getFormatSpec(preferredType);
    }

    public Object resolveType(ColumnType targetType, ResultSet2 source) throws Exception
    {
        return evaluate(targetType, source);
    }
}
