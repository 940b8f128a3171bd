package LorbeVel;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Data access for a database reached through another cdata.jdbc driver: the driver is the
 * configured provider (loaded by name through JdbcDriverFactory), and the driver's sys_ tables
 * give schemas, columns and keys. Connection strings are name=value pairs separated by ';'.
 */
public class DatabaseDialect2 extends AbstractRealDbDataAccess {
	private String providerName;

	public DatabaseDialect2(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/**
	 * The driver class name the connection was opened with, or "CData" before it is opened.
	 */
	@Override
	public String getProviderName() {
		return StringUtils.isNullOrEmpty(this.providerName) ? "CData" : this.providerName;
	}

	@Override
	protected String buildConnectionString(HashMap<String, String> properties) throws Exception {
		StringBuilder builder = new StringBuilder();
		for (Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			if (entry.getValue() == null) {
				continue;
			}
			builder.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
		}
		return builder.toString();
	}

	@Override
	protected JdbcDriverFactory createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception {
		this.providerName = providerName;
		return JdbcDriverFactory.forUrl(providerName);
	}

	@Override
	protected IdentifierQualifyingRewriter createDataTypeHandler() {
		return new IdentifierQualifyingRewriter(this, true, true);
	}

	@Override
	protected Hashtable readConnectionProps(String connectionString) throws Exception {
		return parseConnectionString(connectionString);
	}

	@Override
	public Schema[] getSchemas2(String catalog) throws Exception {
		ensureOpen();
		return getCDataSchemas(catalog);
	}

	@Override
	public ColumnSpec[] getColumns3(String catalog, String schema, String table, String column) throws Exception {
		ensureOpen();
		return getCDataColumnInfos(catalog, schema, table);
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys2(String catalog, String schema, String table) throws Exception {
		ensureOpen();
		return getCDataPrimaryKeys(catalog, schema, table);
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
		ensureOpen();
		return getCDataForeignKeys(catalog, schema, table, direction);
	}
}
