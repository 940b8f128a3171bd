package LorbeVel;

/**
 * A value node of the evaluation tree ({@link Statement2}) known by a name and, optionally, the
 * table it belongs to.
 */
public abstract class AbstractValueNode extends Statement2
{
    /** The alias marking a node made for a constant. */
    public static final String CONST_MARKER = Statement2.CONST_MARKER;

    protected AbstractValueNode(Expression2 identity, Expression2 source, String name, TableName table,
            String alias, String displayName, QueryNode parent)
    {
        super(identity, source, name, (Expression) table, alias, displayName, parent);
    }

    /** The FROM item is the node's table: the qualifier as written, then the item it resolves to. */
    @Override
    public Expression getFromItem()
    {
        return getTable();
    }

    @Override
    public void setFromItem(Expression fromItem)
    {
        setTable(fromItem);
    }
}
