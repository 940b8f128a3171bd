package LorbeVel;

public class TypedPair3
{
    /**
     * The node and the clause (position) the rewriter was in, restored after it visits a child.
     */
    public final Node node;
    public final ClauseType clause;

    public TypedPair3(Node node, ClauseType clause)
    {
        this.node = node;
        this.clause = clause;
    }
}
