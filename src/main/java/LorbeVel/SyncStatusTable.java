package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Virtual sys_syncstatus table listing the status of each replication job.
 */
class SyncStatusTable extends TableBase {
    public SyncStatusTable() {
        super("sys_syncstatus");
    }

    @Override
    public void initColumns() throws Exception {
        columns = new ColumnSpec[10];
        columns[0] = stringColumn(0, "ReplicateId", 255);
        columns[1] = stringColumn(1, "Source", 4000);
        columns[2] = stringColumn(2, "Destination", 4000);
        columns[3] = stringColumn(3, "Query", 4000);
        columns[4] = timestampColumn(4, "LastModTime");
        columns[5] = timestampColumn(5, "LastRunTime");
        columns[6] = stringColumn(6, "Status", 255);
        columns[7] = stringColumn(7, "Info", 255);
        columns[8] = intColumn(8, "AffectedRows");
        columns[9] = stringColumn(9, "Other", 4000);
        super.initColumns();
    }

    @Override
    public List<Parameters> getRows(Connection3 conn, ErrorReporting reporter, AbstractLoadStatement stmt, ParamList rawParams) throws Exception {
        // Assumes conn is a ContextWrapper around a Connection2; any other connection throws
        // ClassCastException.
        Connection2 xconn = (Connection2)((ContextWrapper)conn).unwrap();
        String query = getFilterValue(stmt, "Query", rawParams);
        return queryRows(query, xconn);
    }

    private List<Parameters> queryRows(String query, Connection2 connection) throws Exception {
        List<Parameters> results = new ArrayList();
        ReplicateCursor reader = null;
        SelectNode queryNode = null;
        // With an empty or null Query parameter the filter stays null and every replication job is
        // listed.
        if (!StringUtils.isEmpty(query)) {
            queryNode = ExprParser.parse(query).toFilter();
        }

        reader = ReplicateCursor.open(connection, connection.getReplicationStore());
        reader.setFilter(queryNode);

        while(reader.next()) {
            Parameters val = ConfigFactory.createEmpty();
            val.set("ReplicateId", reader.getReplicateId());
            val.set("Source", reader.getSource());
            val.set("Destination", reader.getDestination());
            val.set("Query", reader.getQuery());
            // Missing times are stored as null rather than an empty string, and present times are
            // formatted as ISO 8601 with a numeric offset.
            if (reader.getLastModTime() != null) {
                val.set("LastModTime", reader.getLastModTime().format("yyyy-MM-dd'T'HH:mm:ssZ"));
            } else {
                val.set("LastModTime", (String)null);
            }

            if (reader.getLastRunTime() != null) {
                val.set("LastRunTime", reader.getLastRunTime().format("yyyy-MM-dd'T'HH:mm:ssZ"));
            } else {
                val.set("LastRunTime", (String)null);
            }

            val.set("Status", reader.getStatus());
            val.set("Info", reader.getInfo());
            // AffectedRows is stored as its decimal string form.
            val.set("AffectedRows", reader.getAffectedRows() + "");
            val.set("Other", reader.getOther());
            results.add(val);
        }

        return results;
    }
}
