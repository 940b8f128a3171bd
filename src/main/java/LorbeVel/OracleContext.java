package LorbeVel;

/**
 * Data access for Oracle, as
 * OdbcNativeFormContext (the driver loaded by name, metadata from its DatabaseMetaData).
 */
public class OracleContext extends OdbcNativeFormContext {
	public OracleContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True for the Oracle driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "oracle.jdbc.OracleConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "oracle.jdbc.OracleDriver")
				|| StringUtils.equalsIgnoreCase(driverClassName, "oracle.jdbc.driver.OracleConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "oracle.jdbc.driver.OracleDriver");
	}
}
