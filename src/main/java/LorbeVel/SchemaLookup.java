package LorbeVel;

/**
 * Adds table and column lookups by catalog, schema and table name to a schema provider.
 */
public abstract interface SchemaLookup
  extends SchemaProvider
{
  public abstract EntityMetadata lookupTable(String catalog, String schema, String table)
    throws Exception;

  public abstract ColumnSpec[] lookupColumns(String catalog, String schema, String table)
    throws Exception;
}
