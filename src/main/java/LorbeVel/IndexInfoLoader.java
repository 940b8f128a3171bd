package LorbeVel;

public class IndexInfoLoader implements AuthUrlAware {
	private ConfigSession p;
	private Connection2 connection;
	
	/**
	 * @see AuthUrlAware#getAuthUrl()
	 */
	public String getAuthUrl() {
		return null;
	}
	
	/**
	 * The method populates data stored in p with information about indexes
	 * in the table specified in p.
	 */
	public void configure(ConfigSession p) throws ConnectorException {
		this.p = p;
	    connection = (Connection2) p.getObject("connection");
	    QueryStatement stmt = null;
	    CacheResultSet rs = null;
	    String catalogPattern = this.p.getProperty("catalogName");
	    String schemaPattern = this.p.getProperty("schemaName");
	    String tablePattern = this.p.getProperty("tableName");
	    try {
			// Columns are listed as index candidates; only those passing isFixedScale are
			// reported, each as its own single-column index.
			ColumnSpec[] indexes = connection.findColumns(catalogPattern, schemaPattern, tablePattern);
			for (int i = 0; i < indexes.length; i++) {
				ColumnSpec index = indexes[i];
				if (!index.isFixedScale()) continue;
				p.setProperty("IndexName", MetadataService.buildIndexName(index.getCatalog(), index.getSchema(), index.getTable(), index.getColumn()));
				p.setProperty("ColumnName",index.getColumn());
				p.setProperty("BaseCatalogName",index.getCatalog());
				p.setProperty("BaseSchemaName",index.getSchema());
				p.setProperty("TableName",index.getTable());
				p.setProperty("IsKey","true");
				p.setProperty("IsUnique","true");
				p.setProperty("IndexType","3");
				// Each save stores one index row, so every property is set again on each pass; p
				// is reused and would keep values from the previous column otherwise.
				p.save();
			}
		} catch (Exception e) {
			// Any failure, including a null connection or an unset pattern property, is rethrown
			// wrapped as a metadata error.
			throw DbException.wrap(e, ErrorCategory.METADATA);	   
		} finally {
			if (rs != null)
				try {
					rs.close();
				}catch (Exception e2) {
					//do nothing
				}
			if (stmt != null)
				try {
					stmt.close();
				}	catch (Exception e3) {
					//do nothing
				}
		}
	}
}
