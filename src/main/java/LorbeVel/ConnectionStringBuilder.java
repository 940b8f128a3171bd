package LorbeVel;

public class ConnectionStringBuilder {

	/**
	 * Produces "key=value;..." from the defaults below, with the properties parsed from direction
	 * laid over them.
	 */
	public static String buildConnectionString(String direction) throws Exception {
		StringBuilder returnValue = new StringBuilder();
		java.util.Hashtable properties = new java.util.Hashtable();
		// Set the defaults
		properties.put("ArrayValueFormat".toLowerCase(), "NONE");
		properties.put("AuthScheme".toLowerCase(), "Basic");
		properties.put("AutoCache".toLowerCase(), "False");
		properties.put("BrowsableSchemas".toLowerCase(), "");
		properties.put("CacheConnection".toLowerCase(), "");
		properties.put("CacheDriver".toLowerCase(), "");
		properties.put("CacheLocation".toLowerCase(), "%APPDATA%\\ExampleSoft\\API Data Provider");
		properties.put("CacheMetadata".toLowerCase(), "False");
		properties.put("CacheTolerance".toLowerCase(), "600");
		properties.put("CallbackURL".toLowerCase(), "");
		properties.put("ConnectionLifeTime".toLowerCase(), "0");
		properties.put("ConnectOnOpen".toLowerCase(), "False");
		properties.put("FirewallAutoDetect".toLowerCase(), "False");
		properties.put("FirewallPassword".toLowerCase(), "");
		properties.put("FirewallPort".toLowerCase(), "0");
		properties.put("FirewallServer".toLowerCase(), "");
		properties.put("FirewallType".toLowerCase(), "NONE");
		properties.put("FirewallUser".toLowerCase(), "");
		properties.put("InitiateOAuth".toLowerCase(), "OFF");
		properties.put("Logfile".toLowerCase(), "");
		properties.put("LogModules".toLowerCase(), "");
		properties.put("MaxLogFileCount".toLowerCase(), "-1");
		properties.put("MaxLogFileSize".toLowerCase(), "100MB");
		properties.put("MaxRows".toLowerCase(), "-1");
		properties.put("OAuthAccessToken".toLowerCase(), "");
		properties.put("OAuthClientId".toLowerCase(), "");
		properties.put("OAuthClientSecret".toLowerCase(), "");
		properties.put("OAuthExpiresIn".toLowerCase(), "");
		properties.put("OAuthRefreshToken".toLowerCase(), "");
		properties.put("OAuthSettingsLocation".toLowerCase(), "%APPDATA%\\ExampleSoft\\API Data Provider\\OAuthSettings.txt");
		properties.put("OAuthTokenTimestamp".toLowerCase(), "");
		properties.put("OAuthVerifier".toLowerCase(), "");
		properties.put("OAuthVersion".toLowerCase(), "Disabled");
		properties.put("Offline".toLowerCase(), "False");
		properties.put("Other".toLowerCase(), "");
		properties.put("Password".toLowerCase(), "");
		properties.put("PoolIdleTimeout".toLowerCase(), "60");
		properties.put("PoolMaxSize".toLowerCase(), "100");
		properties.put("PoolMinSize".toLowerCase(), "1");
		properties.put("PoolWaitTime".toLowerCase(), "60");
		properties.put("Profile".toLowerCase(), "");
		properties.put("ProfileSettings".toLowerCase(), "");
		properties.put("ProxyAuthScheme".toLowerCase(), "BASIC");
		properties.put("ProxyAutoDetect".toLowerCase(), "False");
		properties.put("ProxyExceptions".toLowerCase(), "");
		properties.put("ProxyPassword".toLowerCase(), "");
		properties.put("ProxyPort".toLowerCase(), "80");
		properties.put("ProxyServer".toLowerCase(), "");
		properties.put("ProxySSLType".toLowerCase(), "AUTO");
		properties.put("ProxyUser".toLowerCase(), "");
		properties.put("PseudoColumns".toLowerCase(), "");
		properties.put("RTK".toLowerCase(), "");
		properties.put("SSLServerCert".toLowerCase(), "");
		properties.put("Tables".toLowerCase(), "");
		properties.put("Timeout".toLowerCase(), "60");
		properties.put("URL".toLowerCase(), "");
		properties.put("UseConnectionPooling".toLowerCase(), "False");
		properties.put("User".toLowerCase(), "");
		properties.put("UserDefinedViews".toLowerCase(), "");
		properties.put("Verbosity".toLowerCase(), "1");
		properties.put("Views".toLowerCase(), "");

		// Override the defaults with the given properties
		java.util.Hashtable dsnProperties = MetadataService.parseConnectionString(direction, false);
		java.util.Enumeration dsnEnum = dsnProperties.keys();
		while (dsnEnum.hasMoreElements()) {
			String key = (String)dsnEnum.nextElement();
			String value = (String)dsnProperties.get(key);
			properties.put(key.toLowerCase(), value);
		}

		// Skip empty values
		java.util.Enumeration defaultEnum = properties.keys();
		// Hashtable enumeration order is unspecified, so the order of pairs in the output is not
		// fixed.
		while (defaultEnum.hasMoreElements()) {
			String key = (String)defaultEnum.nextElement();
			String value = (String)properties.get(key);
			// Empty values are dropped. A user setting such as "Timeout=" therefore removes the
			// default of 60 from the output entirely.
			if (null == value || 0 == value.length()) {
				continue;
			}
			else if (returnValue.length() > 0) {
				returnValue.append(";");
			}
			returnValue.append(key).append("=").append(value);
		}
		return returnValue.toString();
	}
}
