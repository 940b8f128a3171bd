package LorbeVel;

/**
 * The metadata a query is resolved against: the columns, keys, tables and views of a table
 * reference, and the catalog and schema that unqualified names fall back to.
 */
public interface DataSource {
	ColumnSpec[] getColumns(String catalog, String schema, String table) throws Exception;

	Parameter2[] getKeys(String catalog, String schema, String table) throws Exception;

	EntityMetadata[] getTables(String catalog, String schema, String table) throws Exception;

	EntityMetadata[] getViews(String catalog, String schema, String table) throws Exception;

	String getCatalogName();

	String getSchemaName();

	default ColumnSpec[] findColumns(String catalog, String schema, String table) throws Exception {
		return getColumns(catalog, schema, table);
	}

	default String getDefaultPrefix() {
		return getCatalogName();
	}

	default String getDefaultSuffix() {
		return getSchemaName();
	}
}
