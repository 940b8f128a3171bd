package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * System table listing each connection hierarchy name with its JSON definition.
 */
class ConnectionHierarchyTable extends TableBase {
    public ConnectionHierarchyTable() throws Exception {
        super("sys_connection_hierarchy");
    }

    @Override
    public void initColumns() throws Exception {
        columns = new ColumnSpec[2];
        columns[0] = createColumn(0, "Context", 255);
        columns[1] = createColumn(1, "Definition", 20000);
        super.initColumns();
    }

    @Override
    public List<Parameters> getRows(Connection3 connection, ErrorReporting errorReporting, AbstractLoadStatement query, ParamList parameters) throws Exception {
        // A null Context filter returns every hierarchy; otherwise names are compared
        // case-insensitively.
        String context = getFilterValue(query, "Context", parameters);

        // ---------------
        // PHASE 1: Grab the profiles from the resources
        // ---------------
        List<Parameters> items = new ArrayList<Parameters>();
        ColumnSpec[] itemColumns = selectColumns(columns, null);
        HashMap<String, Integer> itemIdxs = buildColumnIndex(itemColumns);
        for (int j = 0; j < resourceNames.length; j++) {
            String block = resourceNames[j];
            if (context == null || StringUtils.matchesIgnoreCase(context, block)) {
                // ----------------
                // Create the connection block item
                // ----------------
                String fileName = "/resources/" + block.substring(1) + ".json";
                String fileData = null;
                try {
                    // A resource that cannot be read fails the whole query, unlike profile entries
                    // below, which only log a warning.
                    fileData = StringUtils.readResource(fileName, "UTF-8");
                }
                catch (Exception ex) {
                    throw ErrorFactory5.createWithCause(ErrorCategory.CORE, ex, "Error reading the resource file : '{0}'", fileName);
                }
                Vector<Object> itemFields = new Vector<Object>(itemColumns.length);
                // setSize pads the row with nulls so the column slots can be set by index.
                itemFields.setSize(itemColumns.length);
                itemFields.set(0, block);
                itemFields.set(1, fileData);
                items.add(new FeedItemWrapper(new AttributeItem("", new RsbItem(false, itemIdxs, itemFields, null)), true));
            }
        }

        // ---------------
        // PHASE 2: Grab the profiles from the profile key store
        // ---------------
        Connection2 driverConnection = (Connection2)((ContextWrapper)connection).getConnection();
        KeyMaterialProvider km = driverConnection.getKeyMaterialProvider();
        if (km != null) {
            // Pairs of (archive entry, hierarchy name); the loop steps by two, so the array length
            // must stay even.
            String[] targetFiles = new String[] {
                    "Resources/ado.json", "_api_ado",
                    "Resources/jdbc.json", "_api_jdbc",
                    "Resources/synch.json", "_api_synch",
                    "Resources/enthubh.json", "_api_enthubh",
                    "Resources/datahubh.json", "_api_datahubh"};

            for (int j = 0; j < targetFiles.length; j+=2) {
                // Grab the real name of the hierarchy
                String hierarchy = targetFiles[j+1];

                // Grab the target file
                if (context == null || StringUtils.matchesIgnoreCase(context, hierarchy)) {
                    String fileData = null;
                    try {
                        // A missing entry is logged and the row is still added with a null
                        // Definition.
                        fileData = km.getValue(targetFiles[j], false);
                    }
                    catch (Exception ex) {
                        driverConnection.log(
                                2,
                                LogCategory.CONFIGURATION,
                                "Warning: Unable to find the '{0}' hierarchy in the profile archive.",
                                hierarchy);
                    }
                    Vector<Object> itemFields = new Vector<Object>(itemColumns.length);
                    itemFields.setSize(itemColumns.length);
                    itemFields.set(0, hierarchy);
                    itemFields.set(1, fileData);
                    items.add(new FeedItemWrapper(new AttributeItem("", new RsbItem(false, itemIdxs, itemFields, null)), true));

                }
            }
        }

        return items;
    }

    public static final String[] resourceNames = HierarchyProfiles.RESOURCE_HIERARCHIES;
}
