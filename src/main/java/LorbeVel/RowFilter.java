package LorbeVel;

/**
 * Decides per row whether the row is kept, given the column and the connection.
 */
public interface RowFilter {
    public boolean accept(Column column, RowData row,
            Connection2 conn);
}
