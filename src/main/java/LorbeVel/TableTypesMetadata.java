package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Lists the table types: the table and view names given by the connection's
 * provider, or TABLE and VIEW when there is no provider.
 */
class TableTypesMetadata extends TableBase {

    public TableTypesMetadata() throws Exception {
        super("sys_tableTypes");
    }

    @Override
    public void initColumns() throws Exception {
        // Two text columns of length 50, Name and Type, folded to the connection's case when
        // normalizeIdentifiers is set.
        columns = new ColumnSpec[2];
        columns[0] = new ColumnSpec(0, options.normalizeIdentifiers ? StringUtils.fold("CData") : "CData", options.normalizeIdentifiers ? StringUtils.fold("API") : "API", options.normalizeIdentifiers ? StringUtils.fold(tableName) : tableName, options.normalizeIdentifiers ? StringUtils.fold(tableName) : tableName, 
                                options.normalizeIdentifiers ? StringUtils.fold("Name") : "Name", options.normalizeIdentifiers ? StringUtils.fold("Name") : "Name", Types.VARCHAR, 0, 50, 0, 0, false, false, false, false, false, false, false, (String) null, (String) null, (java.util.Hashtable) null);
        columns[1] = new ColumnSpec(1, options.normalizeIdentifiers ? StringUtils.fold("CData") : "CData", options.normalizeIdentifiers ? StringUtils.fold("API") : "API", options.normalizeIdentifiers ? StringUtils.fold(tableName) : tableName, options.normalizeIdentifiers ? StringUtils.fold(tableName) : tableName, 
                                options.normalizeIdentifiers ? StringUtils.fold("Type") : "Type", options.normalizeIdentifiers ? StringUtils.fold("Type") : "Type", Types.VARCHAR, 0, 50, 0, 0, false, false, false, false, false, false, false, (String) null, (String) null, (java.util.Hashtable) null);
        super.initColumns();
    }

    @Override
    public List<Parameters> getRows(Connection3 connection, ErrorReporting errors, AbstractLoadStatement feedConfig, ParamList params) throws Exception {
        String[] columnNames = null;
        String[] columnTypes = null;
        NameProvider nt = ((Connection2)((ContextWrapper)connection).unwrap()).getNameProvider();
        if(nt != null) {
            columnNames = nt.getColumnNames();
            columnTypes = nt.getColumnTypes();
        } 
        else { // default table and view types
            // With no provider there is one table type and one view type.
            columnNames = new String[]{"TABLE"};
            columnTypes = new String[]{"VIEW"};
        }
        
        // Now populate the data set within a wrapper
        List<Parameters> output = new ArrayList<Parameters>();   
        // No selection list is given, so all columns are returned in declared order, Name then
        // Type.
        ColumnSpec[] rsbCols = selectColumns(columns, null);
        HashMap columnIndices = buildColumnIndex(rsbCols);
        
        // Every provider column name becomes a row typed TABLE, and every column type a row typed
        // VIEW.
        for (int j = 0; j < columnNames.length; j++) {
            Vector row = new Vector(rsbCols.length);
            row.add(columnNames[j]);
            row.add("TABLE");
            output.add(new FeedItemWrapper(new AttributeItem("", new RsbItem(false, columnIndices, row, null)), true));
        }
        
        for (int j = 0; j < columnTypes.length; j++) {
            Vector row = new Vector(rsbCols.length);
            row.add(columnTypes[j]);
            row.add("VIEW");
            output.add(new FeedItemWrapper(new AttributeItem("", new RsbItem(false, columnIndices, row, null)), true));
        }
        
        return output;
    }
}
