package LorbeVel;

public class SybaseDialect extends DatabaseDialect2 {
	public SybaseDialect(SchemaAccess coll) {
		super(coll);
	}

	@Override
	public String getProviderName() {
		return "Sybase";
	}

	/** True for the SQL Anywhere driver and connection class names. */
	public static boolean isFamily(String driverClassName) {
		return StringUtils.equalsIgnoreCase(driverClassName, "sap.jdbc4.sqlanywhere.IConnection")
				|| StringUtils.equalsIgnoreCase(driverClassName, "sap.jdbc4.sqlanywhere.IDriver");
	}

	public static boolean isSybaseUrl(String URL) {
		if (StringUtils.isNullOrEmpty(URL)) {
			return false;
		}

		// The second check is covered by the first, since any string containing it also contains
		// "sybase".
		return (StringUtils.containsIgnoreCase(URL, "sybase")
				|| StringUtils.containsIgnoreCase(URL, "cdata.jdbc.sybase.SybaseDriver"));
	}

	@Override
	protected boolean isUnsignedType(String typeName) {
		if (StringUtils.equalsIgnoreCase(typeName, "UNSIGNED BIGINT")) {
			return true;
		} else if (StringUtils.equalsIgnoreCase(typeName, "UNSIGNED INT")
				|| StringUtils.equalsIgnoreCase(typeName, "UNSIGNED INTEGER")) {
			return true;
		} else if (StringUtils.equalsIgnoreCase(typeName, "TINYINT")) {
			return true;
		} else {
			return false;
		}
	}
}
