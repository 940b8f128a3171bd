package LorbeVel;

import java.util.ArrayList;

/**
 * Builds one TreeEntry at a time; every call except beginEntry requires an open entry from
 * beginEntry, or current is null.
 */
class TreeBuilder2 {

    private ArrayList<TreeEntry> entries = new ArrayList<TreeEntry>();

    private TreeEntry current;

    public void beginEntry(Segment segment) {
        current = new TreeEntry();
        current.begin(segment);
    }

    public void endEntry(Segment segment) {
        current.end(segment);
        // Only finished entries are kept; current is cleared so stray calls before the next
        // beginEntry fail.
        entries.add(current);
        current = null;
    }

    public void addChild(Segment segment) {
        current.addChild(segment);
    }

    public void addAttribute(Segment segment) {
        current.addAttribute(segment);
    }

    public void addComment(Segment segment) {
        current.addComment(segment);
    }

    public void addCdata(Segment segment) {
        current.addCdata(segment);
    }

    /**
     * Copies the column fields into a Listener2 and adds it to the open entry.
     */
    public void addColumn(int position, String name, int typeCode, String typeName, String tableName,
                           String schemaName, String catalogName, int size, int precision, int scale) {
        Listener2 column = new Listener2();
        column.position = position;
        column.name = name;
        column.typeCode = typeCode;
        column.typeName = typeName;
        column.tableName = tableName;
        column.schemaName = schemaName;
        column.catalogName = catalogName;
        column.size = size;
        column.scale = scale;
        column.precision = precision;
        this.current.addColumn(column);
    }
}
