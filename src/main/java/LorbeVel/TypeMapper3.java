package LorbeVel;

/**
 * Abstract factory and lookup hooks for resolved types.
 */
public abstract class TypeMapper3
{
    public abstract ResolvedType createObject(final int sqlType, final Object length, final Object precision, final Object scale) throws Exception;
    
    public abstract ResolvedType createObjectFlagged(final int sqlType, final Object length, final Object precision, final Object scale, final boolean isKey) throws Exception;
    
    public abstract ResolvedType createStream(final int sqlType, final Object length, final Object precision, final Object scale, final boolean isKey) throws Exception;
    
    public abstract ResolvedType createRange(final int sqlType, final int length, final int precision, final int scale) throws Exception;
    
    public abstract int lookupNamed(final int baseType, final int length, final int radix, final String typeName, final boolean isKey);
    
    public abstract int getKind(final int sqlType);
    
    public abstract int getSize(final int sqlType);
    
    public abstract int getOffset(final int sqlType);
    
    public abstract int getCount(final int sqlType);

    /** The smallest precision a numeric or decimal result of the SQL type gets. */
    public abstract int getMinPrecision(final int dataType);

    /** The smallest scale a numeric or decimal result of the SQL type gets. */
    public abstract int getMinScale(final int dataType);
}
