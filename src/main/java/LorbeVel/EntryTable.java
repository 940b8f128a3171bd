package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds query entries keyed by generated id; an entry stays until removeEntry is called with its
 * id.
 */
final class EntryTable {
    private int nextId = 0;

    private Hashtable<Long, QueryEntry> entries = new Hashtable<Long, QueryEntry>();

    public EntryTable() {
    }

    /**
     * Builds one filter column per parsed filter (as text) and one column per subclause (in the
     * MySQL type of its data type, its precision long), all in the collation resultType, then
     * registers the entry.
     */
    public QueryEntry createEntry(int resultType, String tableName, ParseResult parseResult) throws Exception {
        QueryEntry entry = new QueryEntry(generateId(), tableName);

        entry.parseResult = parseResult;

        entry.filterColumns = new ColumnMetadata[parseResult.getFilters().length];
        for (int i = 0; i < entry.filterColumns.length; i++) {
            entry.filterColumns[i] = new ColumnMetadata("", "", "",
                    parseResult.getFilters()[i].getName(),
                    "",
                    resultType,
                    0,
                    253,
                    128,
                    0);
        }

        // One value slot per filter column, filled in later, so both arrays always have the same
        // length.
        entry.filterValues = new Object[entry.filterColumns.length];

        entry.subclauseColumns = new ColumnMetadata[parseResult.getSubclauses().length];
        for (int i = 0; i < entry.subclauseColumns.length; i++) {
            entry.subclauseColumns[i] = new ColumnMetadata("",
                    parseResult.getSubclauses()[i].getTableName(),
                    parseResult.getSubclauses()[i].getTableName(),
                    parseResult.getSubclauses()[i].getColumnName(),
                    parseResult.getSubclauses()[i].getColumnName(),
                    resultType,
                    0,
                    MySqlTypes.mysqlTypeCode(parseResult.getSubclauses()[i].getDataType()),
                    parseResult.getSubclauses()[i].getPrecision(),
                    0);
        }

        // Once ids wrap, a new entry can replace a live entry that has the same id.
        entries.put(entry.id, entry);
        return entry;
    }

    /**
     * Registers a statement prepared with COM_STMT_PREPARE: one filter per ? marker, and for a
     * query one subclause per column of its table that its select list names (every column for
     * *), any other item (and every item without tables to look in) as text.
     */
    public QueryEntry record(ExprParser statement, SchemaProvider tables) throws Exception {
        Node node = statement.getStatement();
        Param[] filters = new Param[node.collectParameters().size()];
        for (int i = 0; i < filters.length; i++)
            filters[i] = new Param("p" + (i + 1), null);
        ColumnList<Column> items = node instanceof AbstractLoadStatement ? node.createItems() : new ColumnList<Column>();
        ColumnSpec[] columns = tables == null || items.isEmpty() || node.getName() == null ? new ColumnSpec[0] : tables.getColumns(null, null, node.getName());
        List<ColumnSpec> subclauses = new ArrayList<ColumnSpec>();
        for (Column item : items) {
            int found = subclauses.size();
            for (ColumnSpec column : columns)
                if (item.isWildcard())
                    subclauses.add(column);
                else if (found == subclauses.size() && item.refersTo(column.getColumn()))
                    subclauses.add(new ColumnSpec(-1, column.getTable(), "", item.getAlias(), "", column.getDataType(), column.getPrecision()));
            if (found == subclauses.size())
                subclauses.add(new ColumnSpec(-1, node.getName(), "", item.getAlias(), "", Types.VARCHAR, 2000));
        }
        QueryEntry entry = createEntry(Collation.forName("utf8").getId(), node.getName(),
                new ParseResult(filters, subclauses.toArray(new ColumnSpec[0])));
        entry.statement = statement;
        return entry;
    }

    public void removeEntry(long id) {
        // Removing an unknown id does nothing.
        if (entries.containsKey(id))
            entries.remove(id);
    }

    public QueryEntry getEntry(long id) {
        return entries.get(id);
    }

    // Ids wrap back to zero after 999999.
    private long generateId() {
        // Ids run 1 to 999999, then 0, then 1 again: after 999999 the next id is 0.
        if (nextId >= 999999) {
            nextId = 0;
        } else
            nextId++;

        return nextId;
    }
}
