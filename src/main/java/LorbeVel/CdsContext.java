package LorbeVel;

/**
 * Data access for CDS, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class CdsContext extends DatabaseDialect2 {
	public CdsContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True for the CDS driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.cds.CDSConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.cds.CDSDriver");
	}
}
