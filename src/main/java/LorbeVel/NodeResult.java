package LorbeVel;

/**
 * The reader of the rows a node of a query plan produces. Nodes are chained: each reads the rows
 * of the node attached to it.
 */
interface NodeResult
{
    /** Limits the rows read: the first row (1-based), the row limit, the timeout and the fetch size. */
    void apply(int fromRow, int limit, int timeout, int fetchSize) throws Exception;

    /**
     * Prepares this node from the walk of the query: index is the node's position in the chain of
     * FROM items, previous the node before it (null for the first).
     */
    void init(ExprWalker walk, int index, NodeResult previous) throws Exception;

    /** Makes this node read from the given node. */
    void attach(NodeResult source);

    /** Fetches the next batch of rows; the first fetch passes true. Returns false at the end. */
    boolean fetch(boolean first) throws Exception;

    ExecRowBuffer getRows();

    ColumnSpec[] getColumns() throws Exception;

    int getCursorRow();

    void setFlushListener(ResultHandler listener);

    void close(boolean all) throws Exception;
}
