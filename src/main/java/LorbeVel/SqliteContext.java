package LorbeVel;

/**
 * Data access for SQLite, as
 * OdbcNativeFormContext (the driver loaded by name, metadata from its DatabaseMetaData).
 */
public class SqliteContext extends OdbcNativeFormContext {
	public SqliteContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True for the SQLite driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "org.sqlite.Conn")
				|| StringUtils.equalsIgnoreCase(driverClassName, "org.sqlite.JDBC");
	}
}
