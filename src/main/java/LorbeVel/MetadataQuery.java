package LorbeVel;

/**
 * Holds the catalog, table and schema provider. Subclasses read these when building results, so
 * they must be set before that.
 */
abstract class MetadataQuery {

	protected String catalogName;
	protected SchemaProvider connection;
	protected String tableName;

	public void setConnection (
		SchemaProvider connection) {
		this.connection = connection;
	}

	public void setCatalogName (
		String name) {
		this.catalogName = name;
	}

	public void setTableName (
		String table) {
		this.tableName = table;
	}
	
}
