package LorbeVel;

import java.util.TreeMap;

public class SsoSettings {

	private final SettingsProvider settings;
	/**
	 * Keys are compared without regard to case.
	 */
	private final TreeMap<String, String> ssoProperties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	
	public SsoSettings(SettingsProvider settings) throws ODataException {
		try {
			this.settings = settings;
			
			String propertiesSetting = settings.getSetting("SSOProperties");
			if (!StringUtils.isNullOrEmpty(propertiesSetting)) {
				SemicolonStringReader lexer = new SemicolonStringReader(propertiesSetting);
				KeyValuePair label;
				while ((label = lexer.next()) != null) {
					// When a name repeats, the first value wins. A missing value is stored as
					// empty, and all whitespace is removed from the value.
					if ((label.name != null) && !ssoProperties.containsKey(label.name)) {
						String value = label.value != null ? label.value : "";
						value = StringUtils.replaceAll(value, "\\s+", "");
						ssoProperties.put(label.name, value);
					}
				}
			}
		} catch (Exception e) {
			throw ErrorFactory2.wrap((Throwable) e);
		}
	}

	public String getFirstValue(String[] keys) {
		return getFirstValue(keys, null, false);
	}

	public String getFirstValue(String[] keys, String defaultValue, boolean checkConnectionSetting) {
		for (String key : keys) {
			String result = getValue(key, checkConnectionSetting);
			if (!StringUtils.isNullOrEmpty(result)) {
				return result;
			}
		}
		return defaultValue;
	}

	public String getValue(String key, boolean checkConnectionSetting) {
		return getValue(key, null, checkConnectionSetting);
	}
	
	public String getValue(String key, String defaultValue) {
		return getValue(key, defaultValue, false);
	}
	public String getValue(String key, String defaultValue, boolean checkConnectionSetting) {
		// A property that is empty counts as unset, so the lookup falls through to the connection
		// setting when that is allowed, and then to the default.
		if (ssoProperties.containsKey(key) && !StringUtils.isNullOrEmpty(ssoProperties.get(key))) {
			return ssoProperties.get(key);
		}

		if (checkConnectionSetting && !StringUtils.isNullOrEmpty(settings.getSetting(key))) {
			return settings.getSetting(key);
		}
		
		return defaultValue;
	}

	public String getPassCode() {
		return getValue("MFAPassCode", "", true);
	}
	
	public boolean isRememberDevice() throws ODataException {
		String value = getValue("MFARememberDevice", true);
		// An empty or missing value is parsed with a default of true.
		return StringUtils.parseBoolean(value, true);
	}
	
	public String getIdpName() throws ODataException {
		String result = null;
		for (String key : new String[] { "IdpName", "IdProvider", "SSOProvider" } ) {
			// "SSOProvider" is taken into account only when "usesso" is true. If no key has a
			// value, "authscheme" is used.
			if (!key.equals("SSOProvider") || 
					StringUtils.parseBoolean(settings.getSetting("usesso"), false)) {
				String value = getValue(key, true);
				if (!StringUtils.isNullOrEmpty(value)) {
					result = value;
					break;
				}
			}
		}
		if (StringUtils.isNullOrEmpty(result)) {
			result = settings.getSetting("authscheme");
		}
		return result;
	}
	
	public String getSystemUserName() {
		return getFirstValue(
				new String[] { "IdpSystemUserName", "SSOUser" }, 
						settings.getSetting("user"), true);
	}
	
	public String getSystemPassword() {
		return getFirstValue(
				new String[] { "IdpSystemPassword", "SSOPassword" }, 
						settings.getSetting("password"), true);
	}
	
	public String getLoginUrl(SsoProvider idpName) {
		String[] keys;
		
		// For Okta the embed link keys are tried before "IdpUrl". When none is set, "SSOLoginUrl"
		// is used.
		if (idpName == SsoProvider.OKTA) {
			keys = new String[] { "OktaAppEmbedLink", "AppEmbedLink", "IdpUrl" };
		} else {
			keys = new String[] { "IdpUrl" };

		}
		return getFirstValue(keys, settings.getSetting("SSOLoginUrl"), true);
	}
	
}
