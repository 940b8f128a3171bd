package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract class representing a grouping of QueryNodes.
 */
public abstract class NodeGroup extends RowList<Row> implements RowGroup, Clause
{
    private QueryNode definition;
    private boolean partial;
    private String name;
    private int[] weights;
    private int[] maxWeights;
    
    private int index = -1;
    private int searchCount;
    private SortedKeyMap lookupIndex;
    private int indexedSize;
    /**
     * Shared static counter and not synchronized, so ids handed out by concurrent constructors
     * could collide.
     */
    private static int instanceCounter=0; //counter used as the unique id for a group
    
    /**
     * Creates a new group node.
     * @param partial Indicates whether the group is partial.
     * @param name The friendly name of the query node.
     * @param definition The containing query node.
     * @param weights The weights of each child node.
     * @param maxWeights The max weights for each child node.
     * @return A new group node.
     */
    public static ConfiguredNodeGroup createNode(boolean partial, String name, QueryNode definition, int[] weights, int[] maxWeights)
    {
        return new ConfiguredNodeGroup(partial, name, definition, weights, maxWeights);
    }
    
    public static ConfiguredNodeGroup createNodeWithId(boolean partial, String name, QueryNode definition, int[] weights, int[] maxWeights, int uniqueId)
    {
        return new ConfiguredNodeGroup(partial, name, definition, weights, maxWeights,uniqueId);
    }
    
    protected NodeGroup(String name, QueryNode definition, boolean partial, int[] weights, int[] maxWeights)
    {
        // Each group built without an explicit id takes the next counter value as its id, which
        // the non-partial tie-break in compareGroup relies on.
        super(instanceCounter++);
        this.definition = definition;
        this.partial = partial;
        this.name = name;
        this.weights = weights;
        this.maxWeights = maxWeights;
    }
    
    protected NodeGroup(String name, QueryNode definition, boolean partial, int[] weights, int[] maxWeights, int uniqueId)
    {
        super(uniqueId);
        this.definition = definition;
        this.partial = partial;
        this.name = name;
        this.weights = weights;
        this.maxWeights = maxWeights;
    }
    
    protected NodeGroup(String name, QueryNode definition)
    {
        this(name, definition, false, null, null);
    }
    
    protected NodeGroup(String name, QueryNode definition, boolean partial)
    {
        this(name, definition, partial, null, null);
    }
    
    /**
     * Returns the array itself when it already covers every child. Otherwise it returns a new
     * array of size() entries: the old values are copied and the remainder set to 1. For example,
     * {3} with three children becomes {3,1,1}.
     */
    private int[] fillWeights(int[] weights)
    {
        if (weights == null || weights.length < size())
        {
            int[] old = weights;
            weights = new int[size()];
            for (int i=0;old != null && i < old.length;i++)
            {
                weights[i] = old[i];
            }
            for (int i=(old == null ? 0 : old.length);i < weights.length;i++)
            {
                weights[i] = 1;//uniform weights
            }
        }
        return weights;
    }
    
    @Override
    public boolean isPartial()
    {
        return partial;
    }
    
    @Override
    public int[] getWeights()
    {
        return weights;
    }
    
    @Override
    public int[] getMaxWeights()
    {
        return maxWeights;
    }
    
    @Override
    public void setPartial(boolean partial)
    {
        this.partial = partial;
    }
    
    @Override
    public boolean matchesObject(Object value)
    {
        // A null value never matches, even when a child could match null.
        if (value == null)
        {
            return false;
        }
        for (Clause node : getChildren())
        {
            if (node.matchesObject(value))
            {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean matchesAny(List<Object> value)
    {
        if (value == null)
        {
            return false;
        }
        for (Object o : value)
        {
            if (matchesObject(o))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The copy keeps the name and weight arrays but has no containing node, so the parent-based
     * flags of the copy report false.
     */
    public RowGroup copyAsGroup(boolean partial)
    {
        return createNode(partial, name, null, weights, maxWeights);
    }
    
    @Override
    public QueryNode getParent()
    {
        return definition;
    }
    
    @Override
    public void replaceChild(Clause orig, Clause newClause)
    {
        // A null original means append the new clause at the end.
        if (orig == null)
        {
            this.add((Row)newClause);
        }
        else
        {
            int i = 0;
            for (Row row : this)
            {
                // Children are matched by identity, and the replacement goes in at the same
                // position. The method returns at once, so the iterator is not advanced after the
                // list has changed.
                if (row == orig) 
                {
                    this.remove(orig);
                    this.add(i, (Row)newClause);
                    return;
                }
                i++;
            }
        }
    }
    
    @Override
    public boolean allMatch()
    {
        for (Row row : this)
        {
            Clause node = (Clause)row;
            if (node.allMatch() == false)
            {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public boolean isOptional()
    {
        return false;
    }
    
    @Override
    public boolean isUnique()
    {
        return false;
    }
    
    @Override
    public boolean isHidden()
    {
        return false;
    }
    
    @Override
    public boolean isDeprecated()
    {
        return false;
    }
    
    @Override
    public boolean isHaving()
    {
        return getParent() != null ? getParent().isHaving() : false;
    }
    
    @Override
    public boolean isCorrelated()
    {
        return getParent() != null ? getParent().isCorrelated() : false;
    }
    
    @Override
    public boolean isStar()
    {
        return getParent() != null ? getParent().isStar() : false;
    }
    
    @Override
    public boolean isSubquery()
    {
        return getParent() != null ? getParent().isSubquery() : false;
    }
    
    @Override
    public void onEvaluate(RowVisitor row){
        
    }
    
    @Override
    public void prepare(QueryContext3 context) throws Exception
    {
        // Weights are padded here, after the children are known, so compareGroup can index weights
        // and maxWeights for every child.
        this.weights = fillWeights(weights);
        this.maxWeights = fillWeights(maxWeights);
        // prepare each child clause
        for (Row row : this)
        {
            Clause clause = (Clause)row;
            clause.prepare(context);
        }
    }
    
    @Override
    public Row evaluate(Target targets) throws Exception
    {
        // A cached row, if any, short-circuits evaluation entirely; this base class never caches.
        Row row = findCached();
        if (row != null) 
        {
            return row;
        }
        
        // The result group keeps this group's partial flag, whereas reduceCopy always builds a
        // non-partial copy.
        RowGroup group = copyAsGroup(partial);
        // evaluate each child clause
        for (Row row2 : this)
        {
            Clause clause = (Clause)row2;
            group.addRow(clause.evaluate(targets));
        }
        onAdded(group);
        return group;
    }
    
    @Override
    public Row reduce(Target targets) throws Exception
    {
        return this;
    }
    
    public Row reduceCopy(Target targets) throws Exception
    {
        RowGroup group = copyAsGroup(false);
        
        // reduce each child clause
        for (Row row : this)
        {
            Clause clause = (Clause)row;
            group.addRow(clause.reduce(targets));
        }
        return group;
    }
    
    @Override
    public void onValue(Object newValue)
    {
        
    }
    
    @Override
    public void onChildValue(Object newValue)
    {
        
    }
    
    @Override
    public boolean isComplete()
    {
        for (Row row : this)
        {
            if (row.isComplete() == false)
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Notification that an item has been added to the node list.
     * @param added The item added to the list.
     */
    protected void onAdded(Row added)
    {
        
    }
    
    /**
     * Called at the start of evaluate. Looks for cached dereferenced data.
     * @return The cached binding if found.
     */
    protected Row findCached()
    {
        return null;
    }
    
    protected int compareHash(Row other)
    {
        // Hash codes are compared without subtraction, so widely separated values keep their sign.
        return Integer.compare(hashCode(), other.hashCode());
    }
    
    @Override
    public int compareValue(Row row, QueryContext3 context)
    {
        // A null row sorts as far below this group as possible.
        if (row == null)
        {
            return Integer.MAX_VALUE;
        }
        if (this == row)
        {
            return 0;
        }
        
        // Without by-value comparison, differing hash codes decide the order before any child is
        // inspected.
        if (context.compareByValue() == false)
        {
            int hash = compareHash(row);
            if (hash != 0)
            {
                return hash;
            }
        }
        RowGroup other = (RowGroup)row;
        for (int i=0;i < this.size();i++)
        {
            Row v1 = this.get(i);
            // Assumes the other group has at least as many children as this one.
            Row v2 = other.getRow(i);
            int result = v1.compareValue(v2, context);
            if (result != 0)
            {
                return result;
            }
        }
        return 0;
    }
    
    @Override
    public int compareGroup(RowGroup group, QueryContext3 context)
    {
        if (group == null)
        {
            return Integer.MAX_VALUE;
        }
        if (this == group)
        {
            return 0;
        }
        
        // Order is decided by the first differing child. Its result is scaled by that child's
        // weight, and by its max weight as well when either side is complete. For example, a
        // result of 1 with weight 2 and max weight 5 gives 10.
        for (int i=0;i < this.size();i++)
        {
            Row v2 = this.get(i);
            Row v1 = group.getRow(i);
            int result = v2.compareValue(v1, context);
            if (result != 0)
            {
                //apply the weight of this column value
                result*=weights[i];
                //check which value is missing and use max weights
                if (v1.isComplete() || v2.isComplete())
                {
                    result*=maxWeights[i];
                }
                return result;
            }
        }
        // Partial groups with all children equal count as equal. Full groups fall back to id
        // order, so two distinct full groups never compare equal.
        return partial ? 0 : this.getId()-group.getId();
    }
    
    @Override
    public int getTypeCode()
    {
        return DialectConstants.nodeTypes.group.getCode();
    }
    
    /**
     * The order to compare with others of the same type.
     * @return The priority.
     */
    @Override
    public int getPriority()
    {
        return -99;
    }
    
    /**
     * Returns a copy of all children of this clause.
     * The returned list is separate from the internal children
     * list, but references the same children clauses.
     * @return All child clauses.
     */
    @Override
    public List<Clause> getChildren()
    {
        ArrayList<Clause> children = new ArrayList<Clause>();
        for (Row row : this)
        {
            children.add((Clause)row);
        }
        return children;
    }
    
    @Override
    public String getSourceLabel()
    {
        return null;
    }
    
    @Override
    public String getDescription()
    {
        return null;
    }
    
    @Override
    public int getIndex()
    {
        return index;
    }
    
    @Override
    public void setIndex(int index)
    {
        this.index = index;
    }
    
    @Override
    public void onOrder(int index)
    {
    }
    
    @Override
    public int getMaxLength()
    {
        return Integer.MAX_VALUE;
    }
    
    @Override
    public ColumnSpec describeRange(int startIndex, int endIndex)
    {
        // An end index inside the child list delegates to that child; any other value describes
        // the group itself.
        if (endIndex >= 0 && endIndex < size())
        {
            Clause children = (Clause)get(endIndex);
            return children.describeRange(startIndex, 0);
        }
        String desc = getDescription();
        if (desc == null)
        {
            desc = "";
        }
        return new ColumnSpec(startIndex, "", "", desc, desc, getName(), getSourceLabel(), 2000, 0, size(), 0, 0, false, false, false, true, true, false, false, (String)null, (String)null, (java.util.Hashtable)null);
    }
    
    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public QueryNode[] getLeafDefinitions()
    {
        List<QueryNode> children = new ArrayList<QueryNode>();
        int len = 0;
        for (Clause node : getChildren())
        {
            QueryNode[] subs = node.getLeafDefinitions();
            for (QueryNode q : subs)
            {
                children.add(q);
            }
            len +=subs.length;
        }
        // len equals the number of collected leaves, so the array is sized exactly.
        return children.toArray(new QueryNode[len]);
    }
    
    @Override
    public boolean matchesDefinition(QueryNode other, QueryContext3 opts) throws Exception
    {
        if (StringUtils.areEqual(getName(), other.getName()) == false)
        {
            return false;
        }
        
        return AbstractNamedNode.childrenEqual(this, other, opts);
    }
    
    @Override
    public Row getParentNode()
    {
        return null;
    }
    
    @Override
    public boolean isRoot()
    {
        return false;
    }
    
    @Override
    public boolean isDirty()
    {
        return false;
    }
    
    /**
     * Sets the weights that correspond to each node.  By default all child nodes will have the same weight.
     * @param weights The weights.
     * @param maxWeights The weights used when a NULL is involved in the group.
     */
    public void setWeights(int[] weights, int[] maxWeights)
    {
        this.weights = weights;
        this.maxWeights = maxWeights;
    }
    
    public void onVisitAll(RowVisitor visitor) throws Exception
    {
        
    }
    
    @Override
    public void finish() throws Exception
    {
        
    }
    
    /**
     * Returns true if an existing clause matches the specified clause.
     * @param child The clause to match an existing child.
     * @param context Options used for comparison.
     * @return True if the child exists directly in this group.
     */
    public boolean containsNode(Row child, QueryContext3 context)
    {
        if (lookupIndex != null && indexedSize != this.size())
        {
            lookupIndex = null;
        }
        if (lookupIndex != null)
        {
            // The index is dropped and rebuilt when the number of children changes after it
            // was built.
            return lookupIndex.containsKey(child);
        }
        else if (this.size() > 10 && searchCount++ > 10)
        {
            //build a lookup index ONLY after recurring lookups are called
            lookupIndex = new SortedKeyMap(((Clause)this.get(0)).getPriority(), context);
            indexedSize = this.size();
            //now add all child groups to the index
            for (Row childGroup : this)
            {
                lookupIndex.addKey(childGroup);
            }
            return containsNode(child, context);
        }
        else
        {
            for (Row g : this)
            {
                if (g.compareValue(child, context) == 0)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
