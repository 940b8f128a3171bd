package LorbeVel;

import java.util.List;

/**
 * One column of a foreign key as the data source lists it: the referenced (primary key) column,
 * the referencing (foreign key) column, the key names and the deferrability, with the other values
 * of its listing row.
 */
public class ForeignKeyInfo implements MetadataObject
{
    private final short keySeq;
    private final String pkCatalog;
    private final String pkSchema;
    private final String pkTable;
    private final String pkColumn;
    private final String fkCatalog;
    private final String fkSchema;
    private final String fkTable;
    private final String fkColumn;
    private final String pkName;
    private final String fkName;
    private final int deferrability;
    private final List<String> values;

    public ForeignKeyInfo(short keySeq, String pkCatalog, String pkSchema, String pkTable, String pkColumn,
            String fkCatalog, String fkSchema, String fkTable, String fkColumn, String pkName, String fkName,
            int deferrability, List<String> values)
    {
        this.keySeq = keySeq;
        this.pkCatalog = pkCatalog;
        this.pkSchema = pkSchema;
        this.pkTable = pkTable;
        this.pkColumn = pkColumn;
        this.fkCatalog = fkCatalog;
        this.fkSchema = fkSchema;
        this.fkTable = fkTable;
        this.fkColumn = fkColumn;
        this.pkName = pkName;
        this.fkName = fkName;
        this.deferrability = deferrability;
        this.values = values;
    }

    public short getKeySeq() { return this.keySeq; }

    public String getPkCatalog() { return this.pkCatalog; }

    public String getPkSchema() { return this.pkSchema; }

    public String getPkTable() { return this.pkTable; }

    public String getPkColumn() { return this.pkColumn; }

    public String getFkCatalog() { return this.fkCatalog; }

    public String getFkSchema() { return this.fkSchema; }

    public String getFkTable() { return this.fkTable; }

    public String getFkColumn() { return this.fkColumn; }

    public String getPkName() { return this.pkName; }

    public String getFkName() { return this.fkName; }

    public int getDeferrability() { return this.deferrability; }

    /** The other values of the listing row, or null. */
    public List<String> getValues() { return this.values; }
}
