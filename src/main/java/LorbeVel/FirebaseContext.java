package LorbeVel;

/**
 * Data access for Firebase, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class FirebaseContext extends DatabaseDialect2 {
	public FirebaseContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True when the driver class name contains "firebase", ignoring case. */
	public static boolean isFamily(String driverClassName) {
		// The tree names no Firebase driver, so a fragment of the family's name is matched.
		return StringUtils.containsIgnoreCase(driverClassName, "firebase");
	}
}
