package LorbeVel;

/**
 * A value node whose value comes from a source expression (a constant, a parameter or a
 * sub-query) rather than from a column of the row.
 */
public class BaseStatement extends AbstractValueNode
{
    public BaseStatement(Expression2 source, QueryNode parent, String alias)
    {
        this(source, parent, alias, alias);
    }

    protected BaseStatement(Expression2 source, QueryNode parent, String name, String displayName)
    {
        super(null, source, name, null, name, displayName, parent);
    }

    /**
     * A copy of another node.
     */
    protected BaseStatement(BaseStatement source)
    {
        super(source.getIdentity(), source.getSource(), source.getName(), source.getTable(), source.getAlias(),
                source.getDisplayName(), source.getParent());
    }

    @Override
    protected Statement2 createCopy() throws Exception
    {
        return new BaseStatement(this);
    }
}
