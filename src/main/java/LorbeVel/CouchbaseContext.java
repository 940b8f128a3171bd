package LorbeVel;

/**
 * Data access for Couchbase, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class CouchbaseContext extends DatabaseDialect2 {
	public CouchbaseContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/**
	 * True when the driver class name contains ".couchbase.", ignoring case.
	 * The dots keep couchbasesync names out.
	 */
	public static boolean isFamily(String driverClassName) {
		// The tree names no Couchbase driver, so a fragment of the family's name is matched.
		return StringUtils.containsIgnoreCase(driverClassName, ".couchbase.");
	}
}
