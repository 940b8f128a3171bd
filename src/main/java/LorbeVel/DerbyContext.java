package LorbeVel;

/**
 * Data access for Derby, as
 * OdbcNativeFormContext (the driver loaded by name, metadata from its DatabaseMetaData).
 */
public class DerbyContext extends OdbcNativeFormContext {
	public DerbyContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True for the Derby driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "org.apache.derby.jdbc.EmbeddedConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "org.apache.derby.jdbc.EmbeddedDriver")
				|| StringUtils.equalsIgnoreCase(driverClassName, "org.apache.derby.impl.jdbc.EmbedConnection");
	}
}
