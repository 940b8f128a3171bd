package LorbeVel;

/**
 * Data access for InfluxDB, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class InfluxDbContext extends DatabaseDialect2 {
	public InfluxDbContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True when the driver class name contains "influxdb", ignoring case. */
	public static boolean isFamily(String driverClassName) {
		// The tree names no InfluxDB driver, so a fragment of the family's name is matched.
		return StringUtils.containsIgnoreCase(driverClassName, "influxdb");
	}
}
