package LorbeVel;

/**
 * A group node whose members are its rows: built with its weights given up front (by the
 * grouping and ordering code, or read back from a sort run), or with the default weights (row
 * values, IN lists).
 */
class ConfiguredNodeGroup extends NodeGroup
{
    /** While set, groups with equal values compare as equal, as partial groups do. */
    private boolean lookup;

    ConfiguredNodeGroup(String name, QueryNode definition)
    {
        super(name, definition);
    }

    ConfiguredNodeGroup(String name, QueryNode definition, boolean partial)
    {
        super(name, definition, partial);
    }

    ConfiguredNodeGroup(boolean partial, String name, QueryNode definition, int[] weights, int[] maxWeights)
    {
        super(name, definition, partial, weights, maxWeights);
    }

    ConfiguredNodeGroup(boolean partial, String name, QueryNode definition, int[] weights, int[] maxWeights, int uniqueId)
    {
        super(name, definition, partial, weights, maxWeights, uniqueId);
    }

    @Override
    public Row getRow(int index)
    {
        return get(index);
    }

    @Override
    public void addRow(Row row)
    {
        add(row);
    }

    @Override
    public void setLookupMode(boolean lookup)
    {
        this.lookup = lookup;
    }

    /**
     * In lookup mode the group is compared as a partial one, so a group with the same values is
     * found equal instead of being ordered by id.
     */
    @Override
    public int compareGroup(RowGroup group, QueryContext3 context)
    {
        if (!lookup || isPartial())
        {
            return super.compareGroup(group, context);
        }
        setPartial(true);
        try
        {
            return super.compareGroup(group, context);
        }
        finally
        {
            setPartial(false);
        }
    }

    /**
     * The values of the group's members, in order; groups with equal values give equal lists.
     */
    @Override
    public Object getValue()
    {
        java.util.List<Object> values = new java.util.ArrayList<Object>(size());
        for (Row row : this)
        {
            values.add(row == null ? null : row.getValue());
        }
        return values;
    }

    /**
     * A group is never null itself, whatever the values of its members.
     */
    @Override
    public boolean isNull()
    {
        return false;
    }
}
