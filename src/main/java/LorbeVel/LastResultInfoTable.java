package LorbeVel;

import java.util.ArrayList;
import java.util.Arrays;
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
     * No fixed columns: they are the ones of the connection's last result (getColumns).
     */
    @Override
    public void initColumns() throws Exception {
        super.initColumns();
    }

    /**
     * Return the list of columns in this table.
     * @param meta Metadata delegate.
     * @return The list of columns for this table.
     */
    public ColumnSpec[] getColumns(Connection3 meta) {
        // The meta argument must be a ContextWrapper whose connection is a Connection2, or the
        // casts throw ClassCastException.
        List<ColumnSpec> cols = ((Connection2)((ContextWrapper)meta).getConnection()).getBulkRowsManager().getResultColumns();

        return cols.toArray(new ColumnSpec[cols.size()]);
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
    public List<Parameters> getRows(
            Connection3 meta,
            ErrorReporting err,
            AbstractLoadStatement parent,
            ParamList children)
            throws Exception {

        Parameters[] rows = ((Connection2)((ContextWrapper)meta).getConnection()).getBulkRowsManager()
                .readRows(BulkRowsManager.lastResultInfo);
        return new ArrayList<Parameters>(Arrays.asList(rows));
    }

}
