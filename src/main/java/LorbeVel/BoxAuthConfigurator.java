package LorbeVel;

public class BoxAuthConfigurator {

	public static void applyBoxDefaults(SchemaAccess configSource, Parameters connectionProperties) throws ODataException {

		ConnectionDefaults.apply(connectionProperties, configSource);

		// The flag is true only when both client id and secret are empty, despite its name; it
		// drives both the error below and the callback setting.
		boolean hasClient = StringUtils.isEmpty(configSource.get("OAuthClientId"))
				&& StringUtils.isEmpty(configSource.get("OAuthClientSecret"));

		// OAuthClient needs both credentials, so it fails here when neither is given.
		if (StringUtils.textEquals(configSource.get("authscheme"), "OAuthClient") && hasClient) {
			throw ErrorFactory3.newError("OAuthClientId and OAuthClientSecret connection properties are required for OAuthClient authentication.");
		}

		// Without client credentials of its own the connection falls back to the callback flow.
		if (StringUtils.toBoolean(connectionProperties.get("IsCDataApp"), false) || hasClient) {
			connectionProperties.set("UseCDataCallback", "true");
		}

		// Runs before the passthrough copy, so values this call sets on the connection are not
		// overwritten below.
		OAuthHelper.configure(configSource, connectionProperties);

		String[] passthroughs = new String[] { "OAuthAccessToken", "OAuthJWTSubjectType", "OAuthJWTPublicKeyId", "IncludeCustomFields",
				"ExposeCollectionViews", "ImpersonateUserMode" };

		// Copy values from the configuration source only where the connection has none yet.
		for (String property : passthroughs) {
			boolean existing = !StringUtils.isEmpty(connectionProperties.get(property));
			String resolved = configSource.get(property);
			boolean available = !StringUtils.isEmpty(resolved);
			if (!existing && available) {
				// The token is stored under the key "accesstoken", not under its own name.
				if (StringUtils.textEquals(property, "OAuthAccessToken")) {
					connectionProperties.set("accesstoken", resolved);
				} else {
					connectionProperties.set(property, resolved);
				}
			}
		}

		connectionProperties.set("authorize_url", "https://account.box.com/api/oauth2/authorize");
		connectionProperties.set("access_token_url", "https://api.box.com/oauth2/token");

		// Box JSON key files are read as PEM key blobs.
		String storeType = connectionProperties.get("jwt_cert_store_type");
		// The store type is compared with textEquals; any other value is left unchanged.
		if (StringUtils.textEquals(storeType, "BOXJSON")) {
			connectionProperties.set("jwt_cert_store_type", "PEMKEY_BLOB");
			connectionProperties.set("is_jwt_json", "true");
			connectionProperties.set("is_blob", "false");
		} else if (StringUtils.textEquals(storeType, "BOXJSONBLOB")) {
			connectionProperties.set("jwt_cert_store_type", "PEMKEY_BLOB");
			connectionProperties.set("is_jwt_json", "true");
			connectionProperties.set("is_blob", "true");
		}
	}
}
