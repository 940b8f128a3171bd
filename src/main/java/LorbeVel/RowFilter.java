package LorbeVel;

/**
 * Decides whether a table column is included where a star selects the columns (the connection's
 * ProjectionInclusionRuleManager), given the column, the query's columns and the connection.
 */
public interface RowFilter {
    public boolean accept(ColumnSpec column, ColumnFactory context,
            Connection2 conn);

    /** Binds the filter to the per-query state the rows it reads are evaluated with. */
    void bindContext(QueryContext3 context) throws Exception;

    /** Binds the filter to the outer row the rows it reads are joined to. */
    void bindTarget(Target target) throws Exception;

    /** The current row of the cursor as a row of the evaluation. */
    Target readRow(ResultSet2 cursor) throws Exception;

    /** The current row read with the given column mask (1 = key column); null when the row is skipped. */
    Target readColumns(ResultSet2 cursor, int[] columns) throws Exception;
}
