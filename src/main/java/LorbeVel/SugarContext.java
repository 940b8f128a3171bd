package LorbeVel;

/**
 * Data access for SugarCRM, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class SugarContext extends DatabaseDialect2 {
	public SugarContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True when the driver class name contains "sugar", ignoring case. */
	public static boolean isFamily(String driverClassName) {
		// The tree names no SugarCRM driver, so a fragment of the family's name is matched.
		return StringUtils.containsIgnoreCase(driverClassName, "sugar");
	}
}
