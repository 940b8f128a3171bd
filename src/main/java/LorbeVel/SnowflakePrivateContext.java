package LorbeVel;

/**
 * Data access for Snowflake, as
 * OdbcNativeFormContext (the driver loaded by name, metadata from its DatabaseMetaData).
 */
public class SnowflakePrivateContext extends OdbcNativeFormContext {
	public SnowflakePrivateContext(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True when the driver class name contains "snowflake", ignoring case. */
	public static boolean isFamily(String driverClassName) {
		// The tree names no Snowflake driver, so a fragment of the family's name is matched.
		return StringUtils.containsIgnoreCase(driverClassName, "snowflake");
	}
}
