package LorbeVel;

/**
 * A group of values taken together, such as the values of a row's GROUP BY or ORDER BY items. Groups
 * are compared value by value, each difference scaled by the weight of its position; a partial
 * group holds only some of its values. A group is the key rows are sorted and grouped by.
 */
interface RowGroup extends SortKey
{
    int getId();

    int size();

    Row getRow(int index);

    void addRow(Row row);

    boolean isPartial();

    void setPartial(boolean partial);

    int[] getWeights();

    int[] getMaxWeights();

    int compareGroup(RowGroup group, QueryContext3 context);

    /**
     * Keys that are groups are compared as groups.
     */
    @Override
    default int compareWith(SortKey other, QueryContext3 context)
    {
        return compareGroup((RowGroup)other, context);
    }

    /**
     * A group is compared with another group as a group, and with any other row by value.
     */
    @Override
    default int compare(Row other, QueryContext3 context)
    {
        return other instanceof RowGroup ? compareGroup((RowGroup)other, context) : compareValue(other, context);
    }
}
