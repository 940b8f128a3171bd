package LorbeVel;

/**
 * Decides whether a table column is included where a star selects the columns (the connection's
 * ProjectionInclusionRuleManager), given the column, the query's columns and the connection.
 */
public interface RowFilter {
    public boolean accept(ColumnSpec column, ColumnFactory context,
            Connection2 conn);
}
