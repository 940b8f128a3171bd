package LorbeVel;

/**
 * A result that can be moved to any row: its position, its row count, and whether it stands at
 * its start or its end.
 */
interface ScrollableCursor extends ResultSet2
{
    boolean seek(int row) throws Exception;

    int getPosition() throws Exception;

    void setPosition(int row) throws Exception;

    int getRowCount() throws Exception;

    boolean isAtStart() throws Exception;

    boolean isAtEnd() throws Exception;

    boolean isScrollable();
}
