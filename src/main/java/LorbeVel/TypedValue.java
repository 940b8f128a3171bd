package LorbeVel;

/**
 * A value node tagged with kind 1 when it is constructed.
 */
public class TypedValue extends BaseNode
{
    public TypedValue(final Object type, final Object value) {
        super(type, value);
        this.setKind(1);
    }
}
