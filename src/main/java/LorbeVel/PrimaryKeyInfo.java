package LorbeVel;

import java.util.List;

/**
 * One column of a table's primary key as the data source lists it: its position in the key, the
 * key name, the table and the column, with the other values of its listing row.
 */
public class PrimaryKeyInfo implements MetadataObject
{
    private final short keySeq;
    private final String name;
    private final String catalog;
    private final String schema;
    private final String table;
    private final String column;
    /** The other values of the listing row, or null. */
    private final List<String> values;

    public PrimaryKeyInfo(short keySeq, String name, String catalog, String schema, String table, String column,
            List<String> values)
    {
        this.keySeq = keySeq;
        this.name = name;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.values = values;
    }

    /** The position of the column in the key, from 1. */
    public short getKeySeq() { return this.keySeq; }

    /** The name of the key, or null when the source gives none. */
    public String getName() { return this.name; }

    public String getCatalog() { return this.catalog; }

    public String getSchema() { return this.schema; }

    public String getTable() { return this.table; }

    public String getColumn() { return this.column; }
}
