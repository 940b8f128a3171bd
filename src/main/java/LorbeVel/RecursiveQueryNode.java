package LorbeVel;

/**
 * The query of a recursive common table expression, WITH name AS (anchor UNION ALL member): the
 * anchor query on the left, the recursive member on the right; the node's name is the
 * expression's name.
 */
class RecursiveQueryNode extends UnionNode
{
    RecursiveQueryNode(AbstractLoadStatement anchor, BaseSqlTransformer context)
    {
        super(anchor, context);
    }

    /**
     * Whether each level must be evaluated again before it runs: the recursive member reads the
     * expression itself, in its FROM table or a joined one (names compared without case).
     */
    public boolean isReevaluationRequired()
    {
        AbstractLoadStatement member = getRight();
        for (Expression table = member == null ? null : member.getFrom(); table != null;
                table = table.getPredicate() == null ? null : table.getPredicate().getTable())
        {
            if (table.getName() != null && table.getName().equalsIgnoreCase(getName()))
                return true;
        }
        return false;
    }
}
