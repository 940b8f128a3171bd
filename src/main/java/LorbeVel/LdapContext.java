package LorbeVel;

/**
 * Data access for LDAP, as
 * DatabaseDialect2 (the driver loaded by name, metadata from the driver's sys_ tables).
 */
public class LdapContext extends DatabaseDialect2 {
	public LdapContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True when the driver class name contains "ldap", ignoring case. */
	public static boolean isFamily(String driverClassName) {
		// The tree names no LDAP driver, so a fragment of the family's name is matched.
		return StringUtils.containsIgnoreCase(driverClassName, "ldap");
	}
}
