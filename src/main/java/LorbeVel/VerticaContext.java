package LorbeVel;

/**
 * Data access for Vertica, as
 * OdbcNativeFormContext (the driver loaded by name, metadata from its DatabaseMetaData).
 */
public class VerticaContext extends OdbcNativeFormContext {
	public VerticaContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True for the Vertica driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "com.vertica.jdbc.Driver.VerticaConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "com.vertica.jdbc.Driver");
	}
}
