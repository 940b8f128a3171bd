package LorbeVel;

import java.util.ArrayList;

/**
 * Query to return list of all collations. 
 */
final class CollationsQuery extends MetadataSourceBase {
    public CollationsQuery(ColumnSpec[] columns) {
        super(null, columns);
    }

    @Override
    public ResultSet2 execute() throws Exception {
        // One row is added per entry of Collation.ALL, in that order. Numbers and flags are stored
        // as strings, with the flags written as "YES" or "NO".
        ArrayList list = new ArrayList();
        
        for (int i = 0; i < Collation.ALL.length; i ++) {
            Collation co = Collation.ALL[i];

            Parameters row = ConfigFactory.createEmpty();
            row.set("COLLATION_NAME", co.getName());
            row.set("CHARACTER_SET_NAME", co.getCharacterSetName());
            row.set("ID", co.getId() + "");
            row.set("IS_DEFAULT", (co.isDefault() ? "YES" : "NO"));
            row.set("IS_COMPILED", (co.isCompiled() ? "YES" : "NO"));
            row.set("SORTLEN", co.getSortLength() + "");
            
            list.add(row);
        }
        return new ListResult(columns, list, source);
    }
}
