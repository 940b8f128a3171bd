package LorbeVel;

public class IndexInfoLoader implements AuthUrlAware {
	private ConfigSession session;
	private Connection2 connection;
	
	/**
	 * @see AuthUrlAware#getAuthUrl()
	 */
	public String getAuthUrl() {
		return null;
	}
	
	/**
	 * The method populates data stored in session with information about indexes
	 * in the table specified in session.
	 */
	public void configure(ConfigSession session) throws ConnectorException {
		this.session = session;
	    connection = (Connection2) session.getObject("connection");
	    QueryStatement stmt = null;
	    CacheResultSet rs = null;
	    String catalogPattern = this.session.getProperty("catalogName");
	    String schemaPattern = this.session.getProperty("schemaName");
	    String tablePattern = this.session.getProperty("tableName");
	    try {
			// Columns are listed as index candidates; only those passing isFixedScale are
			// reported, each as its own single-column index.
			ColumnSpec[] indexes = connection.findColumns(catalogPattern, schemaPattern, tablePattern);
			for (int i = 0; i < indexes.length; i++) {
				ColumnSpec index = indexes[i];
				if (!index.isFixedScale()) continue;
				session.setProperty("IndexName", MetadataService.buildIndexName(index.getCatalog(), index.getSchema(), index.getTable(), index.getColumn()));
				session.setProperty("ColumnName",index.getColumn());
				session.setProperty("BaseCatalogName",index.getCatalog());
				session.setProperty("BaseSchemaName",index.getSchema());
				session.setProperty("TableName",index.getTable());
				session.setProperty("IsKey","true");
				session.setProperty("IsUnique","true");
				session.setProperty("IndexType","3");
				// Each save stores one index row, so every property is set again on each pass; session
				// is reused and would keep values from the previous column otherwise.
				session.save();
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
