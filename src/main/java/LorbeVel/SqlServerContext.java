package LorbeVel;

/**
 * Data access for SQL Server, as
 * OdbcNativeFormContext (the driver loaded by name, metadata from its DatabaseMetaData).
 */
public class SqlServerContext extends OdbcNativeFormContext {
	public SqlServerContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True for the SQL Server driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "com.microsoft.sqlserver.jdbc.SQLServerConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
	}
}
