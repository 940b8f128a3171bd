package LorbeVel;

/**
 * Data access for MonetDB, as
 * OdbcNativeFormContext (the driver loaded by name, metadata from its DatabaseMetaData).
 */
public class MonetDbContext extends OdbcNativeFormContext {
	public MonetDbContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True when the driver class name contains "monetdb", ignoring case. */
	public static boolean isFamily(String driverClassName) {
		// The tree names no MonetDB driver, so a fragment of the family's name is matched.
		return StringUtils.containsIgnoreCase(driverClassName, "monetdb");
	}
}
