package LorbeVel;

/**
 * What a storage path names: a file, a directory, or nothing; a path found missing may carry the
 * error that told so.
 */
public final class NodeStatus
{
    /** Kind of entry a path names. */
    public enum NodeType
    {
        FILE,
        DIRECTORY,
        NOT_FOUND
    }

    private static final NodeStatus FILE = new NodeStatus(NodeType.FILE, null);
    private static final NodeStatus DIRECTORY = new NodeStatus(NodeType.DIRECTORY, null);
    private static final NodeStatus NOT_FOUND = new NodeStatus(NodeType.NOT_FOUND, null);

    public final NodeType nodeType;
    /** The error the path was found missing with, or null. */
    public final Exception error;

    private NodeStatus(NodeType nodeType, Exception error)
    {
        this.nodeType = nodeType;
        this.error = error;
    }

    public static NodeStatus file()
    {
        return FILE;
    }

    public static NodeStatus directory()
    {
        return DIRECTORY;
    }

    public static NodeStatus notFound()
    {
        return NOT_FOUND;
    }

    public static NodeStatus notFoundWith(Exception error)
    {
        return new NodeStatus(NodeType.NOT_FOUND, error);
    }
}
