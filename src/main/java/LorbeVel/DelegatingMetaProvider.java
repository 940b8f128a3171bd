package LorbeVel;

/**
 * Passes metadata requests to the wrapped connection without changing them.
 */
public class DelegatingMetaProvider implements DataSource
{
	private final Connection2 connection;

	public DelegatingMetaProvider(Connection2 connection)
	{
		this.connection = connection;
	}

	@Override
	public ColumnSpec[] getColumns(String catalog, String schema, String table) throws Exception
	{
		return connection.fetchColumns(catalog, schema, table);
	}

	@Override
	public Parameter2[] getKeys(String catalog, String schema, String table) throws Exception
	{
		// Asks for primary keys, foreign keys, indexes and unique keys, with approximate disabled.
		ConfigOptions options = new ConfigOptions();
		options.includeAll = false;
		options.includePrimaryKeys = true;
		options.includeForeignKeys = true;
		options.includeIndexes = true;
		options.includeUniqueKeys = true;
		options.approximate = false;
		return connection.fetchKeys(catalog, schema, table, options);
	}

	@Override
	public EntityMetadata[] getTables(String catalog, String schema, String table) throws Exception
	{
		return connection.getTables(catalog, schema, table);
	}

	@Override
	public EntityMetadata[] getViews(String catalog, String schema, String table) throws Exception
	{
		return connection.getViews(catalog, schema, table);
	}

	@Override
	public String getCatalogName()
	{
		return connection.catalogName();
	}

	@Override
	public String getSchemaName()
	{
		return connection.schemaName();
	}
}
