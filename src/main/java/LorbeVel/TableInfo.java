package LorbeVel;

/**
 * A table or view as the data source lists it: another name of {@link EntityMetadata}.
 */
public class TableInfo extends EntityMetadata implements MetadataObject
{
    public TableInfo(String catalog, String schema, String name, String tableType, String typeCatalog,
            String remarks, boolean hidden, ParameterSet2 attributes)
    {
        super(catalog, schema, name, tableType, typeCatalog, remarks, hidden, attributes);
    }
}
