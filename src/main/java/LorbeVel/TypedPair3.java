package LorbeVel;

public class TypedPair3
{
    /**
     * The field names are swapped compared with the constructor parameters: right holds the node
     * and left holds the position.
     */
    public final Node right;
    public final ClauseType left;

    public TypedPair3(Node right, ClauseType position)
    {
        this.right = right;
        this.left = position;
    }
}
