package LorbeVel;

import java.util.HashMap;

/**
 * Data access for a JDBC driver no other context claims: the configured provider is loaded by
 * name through JdbcDriverFactory, and tables, columns and keys come from the driver's own
 * DatabaseMetaData.
 */
public class OdbcNativeFormContext extends AbstractRealDbDataAccess {
	private String providerName;

	public OdbcNativeFormContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/**
	 * The driver class name the connection was opened with, or "JDBC" before it is opened.
	 */
	@Override
	public String getProviderName() {
		return StringUtils.isNullOrEmpty(this.providerName) ? "JDBC" : this.providerName;
	}

	/**
	 * The driver's own connection string (its URL), as openConnection reads it.
	 */
	@Override
	protected String buildConnectionString(HashMap<String, String> properties) throws Exception {
		return StringUtils.ifEmpty(properties.get("connectionstring"), properties.get("cacheconnection"));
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
}
