package LorbeVel;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The column nodes found under one qualified name while resolving a query. Each node added is
 * copied into this bucket (its context is the bucket), and the nodes are kept in the order given
 * for them.
 */
class QueryContext2
{
    private final List<Expression3> nodes = new ArrayList<Expression3>();
    private final Map<Expression3, Integer> orders = new IdentityHashMap<Expression3, Integer>();

    /**
     * The nodes in order. Removing from the list removes the node from the bucket.
     */
    List<Expression3> getNodes()
    {
        return nodes;
    }

    /**
     * Adds a copy of the node with the given ordinal, placed after the nodes with an order not
     * greater than the given one.
     */
    void addNode(int ordinal, int order, Expression3 node) throws Exception
    {
        Expression3 copy = node.cloneWith(ordinal, this);
        // A node bound for the first time is replaced by its copy in its expression, so the
        // expression's nodes are those of the bucket (and can be taken out of it again).
        if (node.getContext() == null && node.getParent() != null)
            node.getParent().replaceChild(node, copy);
        int at = nodes.size();
        for (int i = 0; i < nodes.size(); i++)
        {
            Integer o = orders.get(nodes.get(i));
            if (o != null && o.intValue() > order)
            {
                at = i;
                break;
            }
        }
        nodes.add(at, copy);
        orders.put(copy, Integer.valueOf(order));
    }

    /** The order the node was added with; -1 for a node not in the bucket. */
    int getOrder(Expression3 node)
    {
        Integer order = orders.get(node);
        return order == null ? -1 : order.intValue();
    }

    /**
     * True when the visible nodes of the bucket come from more than one FROM item, so the name
     * does not say which column is meant.
     */
    boolean isAmbiguous()
    {
        Expression from = null;
        boolean found = false;
        for (Expression3 node : nodes)
        {
            if (node.isHidden())
            {
                continue;
            }
            if (!found)
            {
                from = node.getFromItem();
                found = true;
            }
            else if (node.getFromItem() != from)
            {
                return true;
            }
        }
        return false;
    }
}
