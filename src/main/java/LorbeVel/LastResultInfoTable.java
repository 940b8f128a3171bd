package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Last result info table.
 */
class LastResultInfoTable extends TableBase {

    /**
     * Create a new table object.
     * @throws Exception Table creation failed.
     */
    public LastResultInfoTable() throws Exception {
        super("sys_lastresultinfo");
    }

    /**
     * Initialize method listener. Nothing to initialize.
     */
    @Override
    public void initialize() throws Exception {
    }

    /**
     * Return the list of columns in this table.
     * @param meta Metadata delegate.
     * @return The list of columns for this table.
     */
    @Override
    public Column[] getColumns(MetadataDelegate meta) {
        // The meta argument must be a ContextWrapper whose connection is a Connection2, or the
        // casts throw ClassCastException.
        List<Column> cols = ((Connection2)((ContextWrapper)meta).getConnection()).getResultInfo().getColumns();

        return (Column[]) cols.toArray(new Column[cols.size()]);
    }

    /**
     * Return the list of rows of the last result.
     * @param meta Metadata delegate.
     * @param err Error reporting delegate.
     * @param parent Parent query.
     * @param children Child list.
     * @return A list of rows, empty if there are none.
     * @throws Exception Cannot create rows.
     */
    @Override
    public List<ConnectionProperties> getRows(
            MetadataDelegate meta,
            ErrorReporting err,
            QueryNode parent,
            ColumnList children)
            throws Exception {

        ResultTracker tracker = ((Connection2)((ContextWrapper)meta).getConnection()).getResultTracker();

        List<ConnectionProperties> keys;
        // While a result is still being tracked its current rows are shown; otherwise the rows of
        // the last finished result are.
        if (tracker.isActive()) {
            keys = tracker.getCurrentRows();
        }
        else {
            keys = tracker.getLastRows();
        }
        // A null row list becomes an empty list, so callers never get null.
        if (keys == null) {
            return new ArrayList(0);
        }
        else {
            return keys;
        }
    }

}
