package LorbeVel;

/**
 * One column of a table index as the metadata sources list it: where the table is, the index and
 * column names, whether the index is unique or the primary key, the JDBC index type
 * (DatabaseMetaData.tableIndex*), the column's position in the index, its sort order ("A" or "D")
 * and the index cardinality when known.
 */
public class IndexInfo implements MetadataObject
{
    private final String catalog;
    private final String schema;
    private final String table;
    private final String indexName;
    private final String columnName;
    private final boolean unique;
    private final boolean primaryKey;
    private final int type;
    private final String sortOrder;
    private final int ordinal;
    private final Long cardinality;

    public IndexInfo(String catalog, String schema, String table, String indexName, String columnName,
            boolean unique, boolean primaryKey, int type, String sortOrder, int ordinal, Long cardinality)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.indexName = indexName;
        this.columnName = columnName;
        this.unique = unique;
        this.primaryKey = primaryKey;
        this.type = type;
        this.sortOrder = sortOrder;
        this.ordinal = ordinal;
        this.cardinality = cardinality;
    }

    /**
     * A copy of the index column with the given names and values; whether it is the primary key is
     * kept.
     */
    public static IndexInfo copyWithValues(IndexInfo info, String catalog, String schema, String table,
            String indexName, String columnName, boolean unique, int type, int ordinal, String sortOrder,
            Long cardinality)
    {
        return new IndexInfo(catalog, schema, table, indexName, columnName, unique, info.primaryKey, type,
                sortOrder, ordinal, cardinality);
    }

    public String getCatalog()
    {
        return catalog;
    }

    public String getSchema()
    {
        return schema;
    }

    public String getTable()
    {
        return table;
    }

    public String getIndexName()
    {
        return indexName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public boolean isUnique()
    {
        return unique;
    }

    public int getType()
    {
        return type;
    }

    public String getSortOrder()
    {
        return sortOrder;
    }

    public int getOrdinal()
    {
        return ordinal;
    }

    public Long getCardinality()
    {
        return cardinality;
    }
}
