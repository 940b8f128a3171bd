package LorbeVel;

import java.util.Map;

/**
 * A table or view as the data source lists it: where it is, its name and type, its remarks,
 * and the extra properties the driver keeps for it (such as "other:..." settings).
 */
public class TableInfo implements MetadataObject
{
    private final String catalog;
    private final String schema;
    private final String name;
    private final String type;
    private final String remarks;
    private final String label;
    private final boolean readOnly;
    private final Map<String, String> properties;

    public TableInfo(String catalog, String schema, String name, String type, String remarks, String label,
            boolean readOnly, Map<String, String> properties)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.remarks = remarks;
        this.label = label;
        this.readOnly = readOnly;
        this.properties = properties;
    }

    public String getCatalog()
    {
        return this.catalog;
    }

    public String getSchema()
    {
        return this.schema;
    }

    public String getName()
    {
        return this.name;
    }

    /** The table type: TABLE, VIEW, SYSTEM TABLE... */
    public String getType()
    {
        return this.type;
    }

    public String getTableType()
    {
        return this.type;
    }

    public String getRemarks()
    {
        return this.remarks;
    }

    /** The display name, or the name when it has none. */
    public String getLabel()
    {
        return this.label != null ? this.label : this.name;
    }

    public boolean isReadOnly()
    {
        return this.readOnly;
    }

    /** A property of the table, or null. */
    public String getProperty(String key)
    {
        return this.properties == null ? null : this.properties.get(key);
    }
}
