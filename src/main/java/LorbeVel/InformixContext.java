package LorbeVel;

/**
 * Data access for Informix, as
 * OdbcNativeFormContext (the driver loaded by name, metadata from its DatabaseMetaData).
 */
public class InformixContext extends OdbcNativeFormContext {
	public InformixContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True when the driver class name contains "informix", ignoring case. */
	public static boolean isFamily(String driverClassName) {
		// The tree names no Informix driver, so a fragment of the family's name is matched.
		return StringUtils.containsIgnoreCase(driverClassName, "informix");
	}
}
