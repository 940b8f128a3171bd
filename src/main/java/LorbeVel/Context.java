package LorbeVel;

/**
 * Metadata lookups available while a statement is rewritten or executed: the tables, views and
 * columns of the data source by catalog, schema and name.
 */
interface Context {
	ColumnSpec[] getColumns(String catalog, String schema, String table) throws Exception;

	EntityMetadata[] getTables(String catalog, String schema, String table) throws Exception;

	EntityMetadata[] getViews(String catalog, String schema, String table) throws Exception;
}
