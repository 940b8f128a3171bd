package LorbeVel;

import java.util.Hashtable;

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
     * Builds one filter column per parsed filter and one column per subclause, all typed with
     * resultType, then registers the entry.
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
                    253,
                    0,
                    0);
        }

        // Once ids wrap, a new entry can replace a live entry that has the same id.
        entries.put(entry.id, entry);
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
