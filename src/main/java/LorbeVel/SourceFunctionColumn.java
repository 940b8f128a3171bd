package LorbeVel;

/**
 * A function call whose value the data source computes, read like a column of that source: an
 * aggregate over sliced data (enabled), or a server-side function whose arguments all come from
 * the one source that supports it.
 */
class SourceFunctionColumn extends ColumnReference
{
    private final boolean enabled;

    SourceFunctionColumn(boolean enabled, FunctionExpression function, QueryNode parent, Expression source)
    {
        super(function, null, function.getAlias() != null ? function.getAlias() : function.getName(), source,
                function.getAlias(), null, parent);
        this.enabled = enabled;
        setFromItem(source);
    }

    /**
     * True for an aggregate over sliced data, which the source computes per group: it is not a
     * scalar the GROUP BY must contain.
     */
    boolean isEnabled()
    {
        return enabled;
    }

    @Override
    protected AbstractValueNode createCopy() throws Exception
    {
        SourceFunctionColumn copy = new SourceFunctionColumn(enabled, (FunctionExpression) getIdentity(), getParent(), getFromItem());
        copy.setKeyIndex(getKeyIndex());
        copy.setSecondaryIndex(getSecondaryIndex());
        return copy;
    }
}
