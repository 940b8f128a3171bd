package LorbeVel;

import java.util.List;

/**
 * A schema of a catalog as the data source lists it, with the values of its listing row.
 */
public class Schema implements MetadataObject
{
    private final String catalog;
    private final String name;
    private final List<String> values;

    public Schema(String catalog, String name, List<String> values)
    {
        this.catalog = catalog;
        this.name = name;
        this.values = values;
    }

    /**
     * The same schema under another catalog and schema name.
     */
    public static Schema copyWithValues(Schema schema, String catalog, String name)
    {
        return new Schema(catalog, name, schema.values);
    }

    public String getCatalog()
    {
        return this.catalog;
    }

    public String getCatalogName()
    {
        return this.catalog;
    }

    public String getName()
    {
        return this.name;
    }

    public String getSchema()
    {
        return this.name;
    }

    public String getSchemaName()
    {
        return this.name;
    }

    /** The other values of the listing row, or null. */
    public List<String> getValues()
    {
        return this.values;
    }
}
