package LorbeVel;

/**
 * One column of an index as the JDBC metadata of the database lists it: another name of
 * {@link IndexInfo}.
 */
public class Index extends IndexInfo
{
    public Index(String catalog, String schema, String table, String indexName, String columnName, boolean unique,
            boolean primaryKey, int type, String sortOrder, int ordinal, Long cardinality)
    {
        super(catalog, schema, table, indexName, columnName, unique, primaryKey, type, sortOrder, ordinal, cardinality);
    }
}
