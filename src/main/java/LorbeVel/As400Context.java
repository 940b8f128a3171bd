package LorbeVel;

/**
 * Data access for AS/400, as
 * OdbcNativeFormContext (the driver loaded by name, metadata from its DatabaseMetaData).
 */
public class As400Context extends OdbcNativeFormContext {
	public As400Context(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True for the AS/400 driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "com.ibm.as400.access.AS400JDBCConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "com.ibm.as400.access.AS400JDBCDriver");
	}
}
