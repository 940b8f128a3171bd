package LorbeVel;

/**
 * Abstract factory and lookup hooks for resolved types; every parameter is opaque at this level.
 */
public abstract class TypeMapper3
{
    public abstract ResolvedType createObject(final int p0, final Object p1, final Object p2, final Object p3) throws Exception;
    
    public abstract ResolvedType createObjectFlagged(final int p0, final Object p1, final Object p2, final Object p3, final boolean p4) throws Exception;
    
    public abstract ResolvedType createStream(final int p0, final Object p1, final Object p2, final Object p3, final boolean p4) throws Exception;
    
    public abstract ResolvedType createRange(final int p0, final int p1, final int p2, final int p3) throws Exception;
    
    public abstract int lookupNamed(final int p0, final int p1, final int p2, final String p3, final boolean p4);
    
    public abstract int getKind(final int p0);
    
    public abstract int getSize(final int p0);
    
    public abstract int getOffset(final int p0);
    
    public abstract int getCount(final int p0);

    /** The smallest precision a numeric or decimal result of the SQL type gets. */
    public abstract int getMinPrecision(final int dataType);

    /** The smallest scale a numeric or decimal result of the SQL type gets. */
    public abstract int getMinScale(final int dataType);
}
