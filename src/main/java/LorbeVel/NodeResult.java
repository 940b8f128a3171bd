package LorbeVel;

/**
 * The reader of the rows a node of a query plan produces. Nodes are chained: each reads the rows
 * of the node attached to it.
 */
interface NodeResult
{
    /** Limits the rows read: the first row (1-based), the row limit, the timeout and the fetch size. */
    void apply(int fromRow, int limit, int timeout, int fetchSize) throws Exception;

    /** Makes this node read from the given node. */
    void attach(NodeResult source);

    /** Fetches the next batch of rows; the first fetch passes true. Returns false at the end. */
    boolean fetch(boolean first) throws Exception;

    RowBuffer getRows() throws Exception;

    ColumnSpec[] getColumns() throws Exception;

    int getCursorRow();

    void setFlushListener(ResultHandler listener);

    void close(boolean all) throws Exception;
}
