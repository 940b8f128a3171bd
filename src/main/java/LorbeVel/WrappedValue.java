package LorbeVel;

/**
 * An expression that wraps a load statement; it is never constant and its type is reported as
 * null.
 */
public final class WrappedValue extends Expression2
{
    private final AbstractLoadStatement wrapped;
    
    public WrappedValue(final AbstractLoadStatement wrapped) {
        this.wrapped = wrapped;
    }
    
    public AbstractLoadStatement getWrapped() {
        return this.wrapped;
    }
    
    @Override
    public boolean isConstant() {
        return false;
    }
    
    public ValueType getType() {
        return ValueType.nullValue();
    }
    
    @Override
    public Object clone() {
        // Clones the wrapped statement too, so a copy does not share it with the original.
        return new WrappedValue((AbstractLoadStatement)this.wrapped.clone());
    }
    
    @Override
    protected void copyFrom(final Expression2 node) {
    }
}
