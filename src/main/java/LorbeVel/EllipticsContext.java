package LorbeVel;

/**
 * Data access for Elliptics, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class EllipticsContext extends DatabaseDialect2 {
	public EllipticsContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True when the driver class name contains "elliptics", ignoring case. */
	public static boolean isFamily(String driverClassName) {
		// The tree names no Elliptics driver, so a fragment of the family's name is matched.
		return StringUtils.containsIgnoreCase(driverClassName, "elliptics");
	}
}
