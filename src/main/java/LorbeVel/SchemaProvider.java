package LorbeVel;

/**
 * A source of table metadata: the columns of a table found by catalog, schema and table name.
 */
public interface SchemaProvider
{
    ColumnSpec[] getColumns(String catalog, String schema, String table) throws Exception;
}
