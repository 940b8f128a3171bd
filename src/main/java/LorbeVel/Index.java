package LorbeVel;

/**
 * One column of an index as the database metadata lists it (one entry per indexed column).
 */
public class Index
{
    private final String catalog;
    private final String schema;
    private final String table;
    private final String indexName;
    private final String columnName;
    private final boolean unique;
    private final boolean statistic;
    private final short type;
    private final String sortOrder;
    private final int ordinal;
    private final String filter;

    public Index(String catalog, String schema, String table, String indexName, String columnName, boolean unique,
            boolean statistic, short type, String sortOrder, int ordinal, String filter)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.indexName = indexName;
        this.columnName = columnName;
        this.unique = unique;
        this.statistic = statistic;
        this.type = type;
        this.sortOrder = sortOrder;
        this.ordinal = ordinal;
        this.filter = filter;
    }

    public String getCatalog()
    {
        return this.catalog;
    }

    public String getSchema()
    {
        return this.schema;
    }

    public String getTable()
    {
        return this.table;
    }

    public String getIndexName()
    {
        return this.indexName;
    }

    public String getColumnName()
    {
        return this.columnName;
    }

    public boolean isUnique()
    {
        return this.unique;
    }

    public boolean isStatistic()
    {
        return this.statistic;
    }

    /** The JDBC index type (DatabaseMetaData.tableIndex...). */
    public short getType()
    {
        return this.type;
    }

    /** "A", "D" or null. */
    public String getSortOrder()
    {
        return this.sortOrder;
    }

    /** The position of the column in the index, from 1. */
    public int getOrdinal()
    {
        return this.ordinal;
    }

    public String getFilter()
    {
        return this.filter;
    }
}
