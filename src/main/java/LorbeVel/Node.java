package LorbeVel;

/**
 * A statement node of a parsed SQL query tree. Statements are parsed by their constructors
 * with the dialect's transformer as context, visited through execute, and copied with clone.
 */
public abstract class Node extends AbstractDatabaseCatalog
{
    protected Node(BaseSqlTransformer context)
    {
        super(context);
    }

    /**
     * Copies the state of another statement into this copy.
     */
    protected void copyFrom(Node node)
    {
        super.copyFrom(node);
    }
}
