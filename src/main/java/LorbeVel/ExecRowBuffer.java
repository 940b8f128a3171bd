package LorbeVel;

/**
 * The rows a node of a query plan has read and not yet handed on, in the order they were read:
 * rows are added as the node reads them and taken by whoever reads the node.
 */
interface ExecRowBuffer
{
    void addRow(Target row) throws Exception;

    /** The next row, or null when every row added so far has been taken. */
    Target nextRow() throws Exception;

    /** The number of rows held (added and not yet taken). */
    int getRowCount();
}
