package LorbeVel;

import java.sql.Types;
import java.util.List;

public class AffectedRowsCounter implements RowsCounter {
    @Override
    public int executeCount(SchemaAccess querySource, QueryRef request) throws Exception {
        final Expression rsb_last_result_table = Expression.builder("LastResultInfo").build();

        ResultHandle rsb_handle = null;
        ResultSet2 results = null;

        int affected_rows = 0;

        try {
            final BulkRowsManager engine;
            if (querySource instanceof SettingsProvider2) {
                engine = ((SettingsProvider2)querySource).getResultCache();
            } else {
                engine = null;
            }
            if (engine == null) {
                throw ErrorFactory5.create(ErrorCategory.BULK,
                        "Unable to resolve the BulkRowsManager.");
            }

            rsb_handle = engine.selectAll(rsb_last_result_table);
            results = engine.openStore(rsb_last_result_table).open(rsb_handle, null, 0);

            ColumnArrayMetadata metadata = new ColumnArrayMetadata(results.getMetadata());

            // findColumn gives a negative index when a column is absent, which is why both indexes
            // are checked before use.
            final int success_col = metadata.findColumn("Success", null);
            final int affected_col = metadata.findColumn("AffectedRows", null);

            while (results.next()) {
                // A plain Object placeholder fails the Integer test, so the Success fallback runs
                // when there is no AffectedRows column.
                Object affected = new Object();
                if (affected_col >= 0) {
                    affected = results.getValue(affected_col, Types.INTEGER);
                }
                if (affected instanceof Integer) {
                    // Example: rows reporting 3, then null with Success=true, then 2 give 3 + 1 +
                    // 2 = 6.
                    affected_rows += (((Integer)affected).intValue());
                } else {
                    if (success_col >= 0) {
                        Object success = results.getValue(success_col, Types.BOOLEAN);
                        if (success instanceof Boolean) {
                            if (((Boolean)success).booleanValue() == true) {
                                affected_rows++;
                            }
                        }
                    }
                }
            }
        } finally {
            // Results are closed before the handle is released, and both are skipped if they were
            // never obtained.
            if (results != null) {
                results.close();
            }
            if (rsb_handle != null) {
                rsb_handle.release();
            }
        }
        return affected_rows;
    }

    @Override
    public int readAffectedRows(SchemaAccess querySource, QueryRef request, List<Parameters> rows) throws Exception {
        int affected_rows = -1;
        final String affrowsval = rows.get(0)
                .get("@affectedrows");
        // A first row carrying "@affectedrows" is metadata, not data, so it is removed from the
        // caller's list. Without it the list is left untouched and -1 is returned.
        if (StringUtils.isNullOrEmpty(affrowsval) == false) {
            // A non-numeric marker value yields -1, but the marker row is still removed.
            affected_rows = StringUtils.toInt(affrowsval, -1);
            rows.remove(0);
        }
        return affected_rows;
    }

}
