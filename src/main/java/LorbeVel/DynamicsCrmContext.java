package LorbeVel;

/**
 * Data access for Dynamics CRM, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class DynamicsCrmContext extends DatabaseDialect2 {
	public DynamicsCrmContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True for the Dynamics CRM driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.dynamicscrm.DynamicsCRMConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.dynamicscrm.DynamicsCRMDriver");
	}
}
