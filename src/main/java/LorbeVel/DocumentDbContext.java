package LorbeVel;

/**
 * Data access for DocumentDB, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class DocumentDbContext extends DatabaseDialect2 {
	public DocumentDbContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True when the driver class name contains "documentdb", ignoring case. */
	public static boolean isFamily(String driverClassName) {
		// The tree names no DocumentDB driver, so a fragment of the family's name is matched.
		return StringUtils.containsIgnoreCase(driverClassName, "documentdb");
	}
}
