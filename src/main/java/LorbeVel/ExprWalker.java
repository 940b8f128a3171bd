package LorbeVel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The context a resolver tree is walked with (ParentNode.visitAll): each statement level reports
 * its FROM items by depth and the execution nodes it resolved, and the walk is marked complete at
 * the end. The static helpers collect the expression leaves under a node of the evaluation tree.
 */
class ExprWalker
{
    private final QueryContext3 context;
    /** The FROM items of each statement level, by depth. */
    private final TreeMap<Integer, List<Expression>> levels = new TreeMap<Integer, List<Expression>>();
    /** The execution nodes resolved by each level, in the order the levels finished. */
    private final List<TreeMap<String, EntryCollection>> targets = new ArrayList<TreeMap<String, EntryCollection>>();
    /** Whether the WHERE clause was applied while the last targets were resolved. */
    private boolean whereApplied;
    /** The GROUP BY items and HAVING condition of the statement, once copied. */
    private ColumnList<Expression2> grouping;
    private Condition having;
    private List<Container> joinConditions;
    /** The cross-applied sub-queries of the statement and the outer references each is run with. */
    private final java.util.IdentityHashMap<AbstractLoadStatement, ResultRows> crossApplied = new java.util.IdentityHashMap<AbstractLoadStatement, ResultRows>();
    private boolean complete;
    private boolean flag;
    /** The query options of the statement walked (see OptionedStatement). */
    private java.util.Map<String, String> options;

    ExprWalker(QueryContext3 context)
    {
        this.context = context;
    }

    QueryContext3 getContext()
    {
        return context;
    }

    /** Forgets what an earlier walk recorded. */
    void reset()
    {
        levels.clear();
        targets.clear();
        whereApplied = false;
        complete = false;
        grouping = null;
        having = null;
        joinConditions = null;
        crossApplied.clear();
    }

    void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    void setOptions(java.util.Map<String, String> options)
    {
        this.options = options;
    }

    /** The FROM items recorded for the statement level at the given depth; null when none were. */
    List<Expression> getFromItems(int depth)
    {
        return levels.get(depth);
    }

    /** Records the FROM items of the statement level at the given depth. */
    void addLevel(int depth, List<? extends Expression> items)
    {
        levels.put(depth, new ArrayList<Expression>(items));
    }

    void setComplete(boolean complete)
    {
        this.complete = complete;
    }

    /** Records the execution nodes a statement level resolved. */
    void setTargets(TreeMap<String, EntryCollection> nodes, boolean whereApplied)
    {
        targets.add(nodes);
        this.whereApplied = whereApplied;
    }

    /** The condition nodes of the nested joins of the statement the walk resolves; null when none. */
    void setResults(List<Container> joinConditions)
    {
        this.joinConditions = joinConditions;
    }

    /** Keeps the outer references a cross-applied sub-query of the statement is run with. */
    void setSubQuery(AbstractLoadStatement subQuery, ResultRows rows)
    {
        crossApplied.put(subQuery, rows);
    }

    /** The GROUP BY items of the statement the walk resolves. */
    void setOrder(ColumnList<Expression2> grouping)
    {
        this.grouping = grouping;
    }

    /** The HAVING condition of the statement the walk resolves. */
    void setRows(Condition having)
    {
        this.having = having;
    }

    /**
     * The column nodes resolved so far whose FROM item has the given alias (compared without
     * regard to case): the references a sub-query makes to that table of an outer query.
     */
    List<Expression3> walk(String alias)
    {
        List<Expression3> result = new ArrayList<Expression3>();
        for (TreeMap<String, EntryCollection> nodes : targets)
        {
            for (EntryCollection entries : nodes.values())
            {
                for (Expression3 node : entries.getEntries())
                {
                    Expression from = node.getFromItem();
                    if (from != null && QueryUtils.equalsIgnoreCase(from.getAlias(), alias))
                    {
                        result.add(node);
                    }
                }
            }
        }
        return result;
    }

    /** Every expression leaf (Expression3) under the node, the node itself included, in tree order. */
    static List<Expression3> collectExpressions(QueryNode node)
    {
        List<Expression3> result = new ArrayList<Expression3>();
        collect(node, false, result);
        return result;
    }

    /** The column references (leaves without a source value) under the node, in tree order. */
    static List<Expression3> collectColumns(QueryNode node)
    {
        List<Expression3> result = new ArrayList<Expression3>();
        collect(node, true, result);
        return result;
    }

    private static void collect(QueryNode node, boolean columnsOnly, List<Expression3> result)
    {
        if (node == null)
        {
            return;
        }
        if (node instanceof Expression3 && (!columnsOnly || !((Expression3) node).hasSource()))
        {
            result.add((Expression3) node);
        }
        List<Clause> children = node.getChildren();
        if (children != null)
        {
            for (Clause child : children)
            {
                collect(child, columnsOnly, result);
            }
        }
    }
}
