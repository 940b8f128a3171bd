package LorbeVel;

import java.util.HashMap;

/**
 * Data access for a MySQL-protocol database reached through a cdata.jdbc driver (MySQL, MariaDB,
 * SingleStore): MySQL SQL as MariaDbAdapter writes it, with the provider name and driver factory
 * the caller gives (DEFAULT_DRIVER by default).
 */
public class BaseDialect extends MariaDbAdapter {
	private static final String DEFAULT_DRIVER = "cdata.jdbc.mysql.MySQLDriver";
	private final String providerName;
	private final JdbcDriverFactory driverFactory;

	public BaseDialect(SchemaAccess dataConnection) {
		this(dataConnection, "MySQL", null);
	}

	public BaseDialect(SchemaAccess dataConnection, String providerName, JdbcDriverFactory driverFactory) {
		super(dataConnection);
		this.providerName = providerName;
		this.driverFactory = driverFactory;
	}

	/** True for DEFAULT_DRIVER. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(DEFAULT_DRIVER, driverClassName);
	}

	@Override
	public String getProviderName() {
		return this.providerName;
	}

	@Override
	protected JdbcDriverFactory createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception {
		return this.driverFactory != null ? this.driverFactory : JdbcDriverFactory.forUrl(DEFAULT_DRIVER);
	}
}
