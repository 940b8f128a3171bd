package LorbeVel;

/**
 * Data access for DB2, as
 * OdbcNativeFormContext (the driver loaded by name, metadata from its DatabaseMetaData).
 */
public class Db2Context extends OdbcNativeFormContext {
	public Db2Context(SchemaAccess dataConnection) {
		super(dataConnection);
	}

	/** True for the DB2 driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "com.ibm.db2.jcc.DB2Connection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "com.ibm.db2.jcc.DB2Driver")
				|| StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.db2.DB2Connection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.db2.DB2Driver");
	}
}
