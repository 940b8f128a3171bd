package LorbeVel;

/**
 * Data access for Redshift, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class RedshiftContext extends DatabaseDialect2 {
	public RedshiftContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True for the Redshift driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.redshift.RedshiftConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.redshift.RedshiftDriver");
	}
}
