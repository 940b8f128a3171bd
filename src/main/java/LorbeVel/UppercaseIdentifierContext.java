package LorbeVel;

/**
 * Data access for a cdata.jdbc driver whose database stores identifiers in upper case, as
 * DatabaseDialect2; ConnectionPool sets storesuppercaseidentifiers for it unless the caller did.
 */
public class UppercaseIdentifierContext extends DatabaseDialect2 {
	private final String driverClassName;

	public UppercaseIdentifierContext(SchemaAccess dataConnection, String driverClassName) {
		super(dataConnection);
		this.driverClassName = driverClassName;
	}

	/**
	 * True for the Oracle OCI driver JdbcDriverFactory registers (Oracle keeps unquoted names in
	 * upper case); the tree names no other driver for this context.
	 */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.oracleoci.OracleOciDriver");
	}

	/** The driver class name this context was created for. */
	@Override
	public String getProviderName() {
		return this.driverClassName;
	}
}
