package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one row per user per database, with each privilege column "Y" or "N".
 */
final class PrivilegesQuery extends MetadataSourceBase {

    private final EntryStore dbPrivileges;

    public PrivilegesQuery(EntryStore dbPrivileges, ColumnSpec[] conns) {
        // Passes null as the first argument and keeps only the connections.
        super(null, conns);
        this.dbPrivileges = dbPrivileges;
    }

    @Override
    public ResultSet2 execute() throws Exception {
        // The builder is reused for each row; every put is repeated per user, so all eleven
        // privilege columns are filled again before each build.
        List rows = new ArrayList<>();
        RowBuilder rowBuilder = new RowBuilderImpl();

        UserPrivileges userPrivs;

        final String[] databases = dbPrivileges.names();
        for (String database : databases) {
            userPrivs = dbPrivileges.find(database);
            String[] users = userPrivs.getUsers();
            for (String user : users) {
                // Adding a privilege here means adding one more put with the same "Y"/"N" mapping;
                // the column names are the keys sent to the row.
                rowBuilder.put("User", user).put("Db", database).put("Select_priv",
                        userPrivs.hasPrivilege(user, PrivilegeType.Select_priv) ? "Y" : "N").put("Insert_priv", userPrivs.hasPrivilege(user, PrivilegeType.Insert_priv) ? "Y" : "N").put("Update_priv", userPrivs.hasPrivilege(user, PrivilegeType.Update_priv) ? "Y" : "N").put("Delete_priv", userPrivs.hasPrivilege(user, PrivilegeType.Delete_priv) ? "Y" : "N").put("Create_priv",
                        userPrivs.hasPrivilege(user, PrivilegeType.Create_priv) ? "Y" : "N").put("Drop_priv", userPrivs.hasPrivilege(user, PrivilegeType.Drop_priv) ? "Y" : "N").put("Grant_priv", userPrivs.hasPrivilege(user, PrivilegeType.Grant_priv) ? "Y" : "N").put("Show_db_priv", userPrivs.hasPrivilege(user, PrivilegeType.Show_db_priv) ? "Y" : "N").put("Show_view_priv", userPrivs.hasPrivilege(user, PrivilegeType.Show_view_priv) ? "Y" : "N").put("Alter_priv", userPrivs.hasPrivilege(user, PrivilegeType.Alter_priv) ? "Y" : "N").put("Lock_tables_priv",
                        userPrivs.hasPrivilege(user, PrivilegeType.Lock_tables_priv) ? "Y" : "N");

                rows.add(rowBuilder.build());
            }
        }

        // An empty database list gives a result with columns and no rows.
        return new ListResult(columns, rows, source);
    }
}
