package LorbeVel;

/**
 * A value node of the evaluation tree ({@link Statement2}) known by a name and, optionally, the
 * table it belongs to.
 */
public abstract class AbstractValueNode extends Statement2
{
    /** The alias marking a node made for a constant. */
    public static final String CONST_MARKER = Statement2.CONST_MARKER;

    /** The table of the FROM clause the node is bound to, once resolved. */
    private Expression fromItem;

    protected AbstractValueNode(Expression2 identity, Expression2 source, String name, TableName table,
            String alias, String displayName, QueryNode parent)
    {
        super(identity, source, name, (Expression) table, alias, displayName, parent);
    }

    @Override
    public Expression getFromItem()
    {
        return this.fromItem;
    }

    @Override
    public void setFromItem(Expression fromItem)
    {
        this.fromItem = fromItem;
    }
}
