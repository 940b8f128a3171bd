package LorbeVel;

/**
 * Data access for MongoDB, as DatabaseDialect2 (the driver loaded by name, metadata from the
 * driver's sys_ tables).
 */
public class MongoContext extends DatabaseDialect2 {
	public MongoContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/**
	 * For a driver matched by isAlternateFamily; both families are read the same way here.
	 */
	public MongoContext(SchemaAccess dataConnection, boolean alternate) {
		this(dataConnection);
	}

	/** True when the driver class name contains "mongodb", ignoring case. */
	public static boolean isFamily(String driverClassName) {
		// The tree names no MongoDB driver, so a fragment of the family's name is matched.
		return StringUtils.containsIgnoreCase(driverClassName, "mongodb");
	}

	/**
	 * True when the driver class name contains "mongo", ignoring case; asked after isFamily, it
	 * takes the Mongo names without "mongodb".
	 */
	public static boolean isAlternateFamily(String driverClassName) {
		return StringUtils.containsIgnoreCase(driverClassName, "mongo");
	}
}
