package LorbeVel;

/**
 * Data access for NetSuite, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class NetSuiteContext extends DatabaseDialect2 {
	public NetSuiteContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True when the driver class name contains "netsuite", ignoring case. */
	public static boolean isFamily(String driverClassName) {
		// The tree names no NetSuite driver, so a fragment of the family's name is matched.
		return StringUtils.containsIgnoreCase(driverClassName, "netsuite");
	}
}
