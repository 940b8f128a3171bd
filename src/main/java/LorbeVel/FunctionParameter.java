package LorbeVel;

import java.util.Map;

/**
 * A parameter (or result column) of a stored procedure or function, as the metadata sources list
 * it: a Parameter2 that can be cached with the other metadata items.
 */
public class FunctionParameter extends Parameter2 implements MetadataObject
{
    public FunctionParameter(int ordinal, String id, String catalog, String schema, String procedureName, String name,
            int columnType, int dataType, int length, int precision, int scale, boolean nullable, boolean required,
            String typeName, String remarks, Map properties)
    {
        super(ordinal, id, catalog, schema, procedureName, name, columnType, dataType, length, precision, scale,
                nullable, required, typeName, remarks, properties);
    }

    /** The parameter as a function parameter (a copy of it). */
    public FunctionParameter(Parameter2 source)
    {
        super(source);
    }

    public String getCatalogName()
    {
        return getCatalog();
    }

    public String getSchemaName()
    {
        return getSchema();
    }
}
