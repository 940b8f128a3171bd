package LorbeVel;

public class GoogleAuthConfig extends ScriptFunctionBase {
	public static String namespaceDecl = "<ns prefix='ggl' name='http://www.vendor.example/ns?GoogleauthOps/v1/' />";

	public static void configureConnection(ConfigSession config, Authenticator operationContext) throws ODataException {
		Parameters conn = config.getRootConfig();
		StringUtils.applyDefaults(config.getConfig(), conn, false);
		// Normalized before addItemTo, so the added config carries the rewritten store type.
		normalizeCertStoreType(conn);
		config.addItemTo(operationContext, conn);
	}

	/**
	 * Case-insensitive. GOOGLEJSON becomes PEMKEY_FILE and GOOGLEJSONBLOB becomes PEMKEY_BLOB;
	 * both set use_google_json_key to true. Any other store type is left as it is.
	 */
	public static void normalizeCertStoreType(Parameters conn) throws ODataException {
		String storeType = conn.getProperty("jwt_cert_store_type");
		if (StringUtils.equalsIgnoreCase(storeType, "GOOGLEJSON")) {
			conn.setProperty("jwt_cert_store_type", "PEMKEY_FILE");
			conn.setProperty("use_google_json_key", "true");
		} else if (StringUtils.equalsIgnoreCase(storeType, "GOOGLEJSONBLOB")) {
			conn.setProperty("jwt_cert_store_type", "PEMKEY_BLOB");
			conn.setProperty("use_google_json_key", "true");
		}
	}
}
