package LorbeVel;

/**
 * A correlation of a subquery: a column node inside the subquery that refers to a table of the
 * outer query. While the parent is set the node resolves inside the subquery; with no parent it
 * resolves against the outer FROM list.
 */
class SubqueryExpr
{
    private final Expression3 node;
    private final Expression outerTableRef;
    private QueryNode parent;

    SubqueryExpr(Expression3 node, Expression outerTableRef)
    {
        this.node = node;
        this.outerTableRef = outerTableRef;
        this.parent = node.getParent();
    }

    /** The column node that refers to the outer table. */
    Expression3 getNode()
    {
        return node;
    }

    /** The outer query's table the node refers to. */
    Expression getOuterTableRef()
    {
        return outerTableRef;
    }

    QueryNode getParent()
    {
        return parent;
    }

    void setParent(QueryNode parent)
    {
        this.parent = parent;
        node.setParent(parent);
    }
}
