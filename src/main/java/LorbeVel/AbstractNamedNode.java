package LorbeVel;

import java.util.List;

/**
 * Base of evaluation-tree nodes that have a name and the node they belong to.
 */
public abstract class AbstractNamedNode
{
    private final String name;
    private final QueryNode parent;

    protected AbstractNamedNode(String name, QueryNode parent)
    {
        this.name = name;
        this.parent = parent;
    }

    public String getName()
    {
        return this.name;
    }

    public QueryNode getParent()
    {
        return this.parent;
    }

    /**
     * Whether two nodes have matching children: as many, and each child matching the other's
     * child at the same position (canMerge).
     */
    static boolean childrenEqual(QueryNode node, QueryNode other, QueryContext3 context) throws Exception
    {
        List<Clause> children = node.getChildren();
        List<Clause> others = other.getChildren();
        int count = children == null ? 0 : children.size();
        if (count != (others == null ? 0 : others.size()))
        {
            return false;
        }
        for (int i = 0; i < count; i++)
        {
            if (!children.get(i).canMerge(others.get(i), context))
            {
                return false;
            }
        }
        return true;
    }
}
