package LorbeVel;

/**
 * Maps a cloud name to its endpoint URLs. Cloud names compare as exact upper-case strings, so
 * callers should pass the result of cloudName().
 */
public class CloudEndpoints {

	/**
	 * Any name that is not listed falls through to the global login host. The match is
	 * case-sensitive, and a null cloud throws.
	 */
	private static String loginHost(final String cloud) {
		String base = "https://login.microsoftonline.com/";
		if (cloud.equals("CHINA")) base = "https://login.chinacloudapi.cn/";
		else if (cloud.equals("GERMANY")) base = "https://login.microsoftonline.de/";
		else if (cloud.equals("USGOVT")) base = "https://login.microsoftonline.us/";
		else if (cloud.equals("USGOVTDOD")) base = "https://login.microsoftonline.us/";
		return base;
	}

	/**
	 * A null or empty value becomes "GLOBAL". Any other value is upper-cased, so "china" matches
	 * "CHINA".
	 */
	public static String cloudName(final String value) { return StringUtils.defaultIfEmpty(value, "GLOBAL").toUpperCase(); }

	public static String authorizeUrl(final String cloud, final String authDirectory, final int version) {
		return authorityBase(cloud, authDirectory, version) + "authorize";
	}

	/** The user realm discovery URL, which tells whether the user's domain is managed or federated. */
	public static String userRealmUrl(final String cloud, final String user) {
		return loginHost(cloud) + "common/userrealm/" + StringUtils.urlEncode(user) + "?api-version=1.0";
	}

	public static String tokenUrl(final String cloud, final String authDirectory, final int version) {
		return authorityBase(cloud, authDirectory, version) + "token";
	}

	private static String authorityBase(final String cloud, final String authDirectory, final int version) {
		String result = loginHost(cloud);
		if (!StringUtils.isEmpty(authDirectory)) result = result + authDirectory + "/";
		result = result + "oauth2/";
		if (version == 2) result = result + "v2.0/";
		return result;
	}

	/**
	 * Unlike authorityBase, this URL has no "oauth2/" segment. Example: GLOBAL, "common", version
	 * 2 gives ".../common/v2.0/adminconsent".
	 */
	public static String adminConsentUrl(final String cloud, final String authDirectory, final int version) {
		String result = loginHost(cloud);
		if (!StringUtils.isEmpty(authDirectory)) result = result + authDirectory + "/";
		if (version == 2) result = result + "v2.0/";
		result = result + "adminconsent";
		return result;
	}

	/**
	 * Matched case-sensitively, like loginHost. A null cloud throws.
	 */
	public static String graphEndpoint(final String cloud) {
		String value = "https://graph.microsoft.com/";
		if (cloud.equals("CHINA")) value = "https://microsoftgraph.chinacloudapi.cn/";
		else if (cloud.equals("GERMANY")) value = "https://graph.microsoft.de/";
		else if (cloud.equals("USGOVT")) value = "https://graph.microsoft.us/";
		else if (cloud.equals("USGOVTDOD")) value = "https://dod-graph.microsoft.us/";
		return value;
	}

	/**
	 * The name is normalised first, so null, empty or lower-case input is accepted. GERMANY and
	 * unknown names get the global storage host.
	 */
	public static String storageEndpoint(final String cloud) {
		final String name = cloudName(cloud);
		if (StringUtils.equalsIgnoreCase(name, "CHINA")) return "https://storage.chinacloudapi.cn/";
		if (StringUtils.equalsIgnoreCase(name, "USGOVT") || StringUtils.equalsIgnoreCase(name, "USGOVTDOD")) return "https://storage.usgovcloudapi.net/";
		return "https://storage.azure.com/";
	}

	/**
	 * Uses the same grouping as storageEndpoint: CHINA, the two US government names, and
	 * everything else.
	 */
	public static String storageDomainSuffix(final String cloud) {
		final String name = cloudName(cloud);
		if (StringUtils.equalsIgnoreCase(name, "CHINA")) return ".core.chinacloudapi.cn";
		if (StringUtils.equalsIgnoreCase(name, "USGOVT") || StringUtils.equalsIgnoreCase(name, "USGOVTDOD")) return ".core.usgovcloudapi.net";
		return ".core.windows.net";
	}

	public static boolean needsConsent(final boolean isBulkAuth, final String defaultScope, final String currentScope, final String authDirectory) {
		return needsConsentForScopes(isBulkAuth, new String[] { defaultScope }, currentScope, authDirectory);
	}

	/**
	 * With bulk auth, consent is needed only when the current scope is one of the default scopes,
	 * compared case-insensitively. Otherwise, consent is needed whenever a directory is set.
	 */
	public static boolean needsConsentForScopes(final boolean isBulkAuth, final String[] defaultScopes, final String currentScope, final String authDirectory) {
		if (isBulkAuth) return StringUtils.contains(defaultScopes, currentScope, true);
		return !StringUtils.isEmpty(authDirectory);
	}

	/**
	 * Both null and empty count as missing. The message is prefixed to " is required to
	 * authenticate.".
	 */
	public static void requireValue(final String value, final String message) throws ODataException {
		if (StringUtils.isEmpty(value)) throw ErrorFactory2.wrap(new DataSourceException(message + " is required to authenticate."));
	}
}
