package LorbeVel;

/**
 * Data access for Dynamics 365, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class Dynamics365Context extends DatabaseDialect2 {
	public Dynamics365Context(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True for the Dynamics 365 driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.dynamics365.Dynamics365Connection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.dynamics365.Dynamics365Driver");
	}
}
