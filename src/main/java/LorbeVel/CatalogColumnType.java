package LorbeVel;

import java.util.Hashtable;

/**
 * The column type a statement's result expressions are typed in: a column resolves against the
 * cached columns of its table (the table the expression names, else the statement's default table),
 * keyed by the lower-case table name; converters and settings come from the connection.
 */
class CatalogColumnType extends ColumnType
{
    private final ConnectionContext2 connection;
    private final AbstractDatabaseCatalog context;
    private final TableName defaultCatalog;
    private final Hashtable<String, ColumnArrayMetadata> cache;
    private final Hashtable<String, Object> properties = new Hashtable<String, Object>();

    CatalogColumnType(ConnectionContext2 connection, AbstractDatabaseCatalog context, TableName defaultCatalog,
            Hashtable<String, ColumnArrayMetadata> cache)
    {
        this.connection = connection;
        this.context = context;
        this.defaultCatalog = defaultCatalog;
        this.cache = cache;
    }

    @Override
    public SchemaAccess getConnection()
    {
        return this.connection == null ? null : this.connection.getServices();
    }

    @Override
    public ValueConverter getInputConverter()
    {
        Connection2 services = this.connection == null ? null : this.connection.getServices();
        return services == null ? new DefaultValueConverter() : services.getValueParser();
    }

    @Override
    public ValueConverter getOutputConverter()
    {
        Connection2 services = this.connection == null ? null : this.connection.getServices();
        return services == null ? new DefaultValueConverter() : services.getValueConverter();
    }

    /** The statement whose result is typed. */
    @Override
    public Object getResultMetadata()
    {
        return this.context;
    }

    @Override
    public TypeResolver getTypeResolver()
    {
        return new ReflectiveResolver();
    }

    @Override
    public Column resolveColumn(Expression2 expression) throws Exception
    {
        TableName table = expression.getTable() != null && this.context != null
                ? this.context.findSchema(expression.getTable().getName()) : this.defaultCatalog;
        if (table == null || table.getName() == null || this.cache == null)
            return null;
        ColumnArrayMetadata columns = this.cache.get(table.getName().toLowerCase());
        ColumnSpec spec = columns == null ? null : columns.getColumn(expression.getColumnName());
        if (spec == null)
            return null;
        Column column = new Column(spec.getColumn(), spec.getColumn(), false);
        column.setInfo(new ColumnInfo(spec));
        return column;
    }

    /** An alias names no table column. */
    @Override
    public Object resolveAlias(AliasExpression alias)
    {
        return null;
    }

    @Override
    public boolean isCaseSensitive()
    {
        return this.connection != null && this.connection.getBoolean(ConnectionProperty2.CaseSensitive, false);
    }

    /** The named values expressions may read; none are given while typing a result. */
    @Override
    public Hashtable<String, Object> getProperties()
    {
        return this.properties;
    }
}
