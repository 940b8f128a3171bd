package LorbeVel;

import java.util.Map;

/**
 * A stored procedure or function as the database metadata describes it, with the extra
 * properties the driver keeps for it.
 */
public class Procedure implements MetadataObject
{
    private final String catalog;
    private final String schema;
    private final String name;
    private final String specificName;
    private final String type;
    private final boolean function;
    private final String remarks;
    private final Map<String, String> other;

    public Procedure(String catalog, String schema, String name, String specificName, String type, boolean function,
            String remarks, Map<String, String> other)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.specificName = specificName;
        this.type = type;
        this.function = function;
        this.remarks = remarks;
        this.other = other;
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

    /** The name that tells overloads apart. */
    public String getSpecificName()
    {
        return this.specificName;
    }

    public String getType()
    {
        return this.type;
    }

    /** True for a function, false for a procedure. */
    public boolean isFunction()
    {
        return this.function;
    }

    public String getRemarks()
    {
        return this.remarks;
    }

    public String getComment()
    {
        return this.remarks;
    }

    /** The extra properties, or null. */
    public Map<String, String> getOther()
    {
        return this.other;
    }

    /** The type of the value the routine returns, from its DATA_TYPE property; empty when none. */
    public String getDataType()
    {
        String type = getProperty("DATA_TYPE");
        return type == null ? "" : type;
    }

    public String getProperty(String name)
    {
        return this.other == null ? null : this.other.get(name);
    }
}
