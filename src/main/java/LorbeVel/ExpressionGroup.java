package LorbeVel;

import java.util.Hashtable;

/**
 * The GROUP BY or ORDER BY items of a query (or of a window) in the evaluation tree: its children
 * are the item expressions and its value for a row is the group of their values, the key rows
 * are grouped or sorted by. ORDER BY items sort descending where the query says so.
 */
class ExpressionGroup extends ConfiguredNodeGroup
{
    /** The ORDER BY item of each child, for the sort direction; null for a GROUP BY. */
    private Hashtable<Clause, OrderByItem> lookup;
    private final ColumnList<Expression2> groupItems;
    private final ColumnList<OrderByItem> orderItems;

    /**
     * @param groupItems the GROUP BY (or PARTITION BY) items, null for an ORDER BY group
     * @param orderItems the ORDER BY items the group is sorted by, or null
     * @param owner the window function the group belongs to, null for the query's own
     */
    ExpressionGroup(ColumnList<Expression2> groupItems, ColumnList<OrderByItem> orderItems, OrderContext owner)
    {
        super(groupItems == null ? "ORDER BY" : "GROUP BY", owner);
        this.groupItems = groupItems;
        this.orderItems = orderItems;
    }

    /** True for the GROUP BY (PARTITION BY, in a window) items. */
    public boolean isPartitionBy()
    {
        return groupItems != null;
    }

    /** True for the ORDER BY items. */
    public boolean isOrderBy()
    {
        return groupItems == null;
    }

    /**
     * The PARTITION BY items as text (lower case), so window functions over the same partitions
     * can share the rows grouped by partition.
     */
    public String partitionKeyName() throws Exception
    {
        StringBuilder key = new StringBuilder();
        for (Expression2 item : groupItems)
        {
            key.append(Database.createDefault().toSql(item)).append(',');
        }
        return key.toString().toLowerCase();
    }

    /**
     * The ORDER BY items with their direction as text (lower case), so window functions with the
     * same order can share the rows indexed by it.
     */
    public String orderKeyName() throws Exception
    {
        StringBuilder key = new StringBuilder();
        if (orderItems != null)
        {
            for (OrderByItem item : orderItems)
            {
                key.append(Database.createDefault().toSql(item.getExpression())).append(' ').append(item.getSortOrder()).append(',');
            }
        }
        return key.toString().toLowerCase();
    }

    public void setLookup(Hashtable<Clause, OrderByItem> lookup)
    {
        this.lookup = lookup;
    }

    /**
     * The items of the query's own GROUP BY are its grouping nodes, those of its ORDER BY its
     * order nodes; a window's take its function's flags.
     */
    @Override
    public boolean isHaving()
    {
        return getParent() == null ? isPartitionBy() : super.isHaving();
    }

    @Override
    public boolean isCorrelated()
    {
        return getParent() == null ? isOrderBy() : super.isCorrelated();
    }

    /** Adds an item expression at the end. */
    public void addChild(Clause child)
    {
        replaceChild(null, child);
    }

    /** A replaced item keeps its ORDER BY item: the resolver replaces a column by its bound copy. */
    @Override
    public void replaceChild(Clause orig, Clause newClause)
    {
        if (lookup != null && orig != null && lookup.containsKey(orig))
            lookup.put(newClause, lookup.get(orig));
        super.replaceChild(orig, newClause);
    }

    /** Removes an item expression (matched by identity). */
    public void removeChild(Clause child)
    {
        for (int i = 0; i < size(); i++)
        {
            if (get(i) == child)
            {
                remove(i);
                return;
            }
        }
    }

    /** A descending ORDER BY item weighs -1, so its values compare in reverse. */
    @Override
    public void prepare(QueryContext3 context) throws Exception
    {
        if (lookup != null)
        {
            int[] weights = new int[size()];
            for (int i = 0; i < size(); i++)
            {
                OrderByItem item = lookup.get((Clause) get(i));
                weights[i] = item != null && item.getSortOrder() == SortOrder.Desc ? -1 : 1;
            }
            setWeights(weights, getMaxWeights());
        }
        super.prepare(context);
    }
}
