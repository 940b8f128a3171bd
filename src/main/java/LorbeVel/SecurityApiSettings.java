package LorbeVel;

import java.util.Hashtable;

/**
 * The settings of the security API the process uses for TLS and certificates, shared by every
 * component of the process: whether the platform's managed security API is used
 * ("UseManagedSecurityAPI") and the mode it runs in (1 when the managed API is not used).
 */
final class SecurityApiSettings {
	private static final Hashtable<String, String> SETTINGS = new Hashtable<String, String>();
	private static volatile int mode;

	/** Applies ("Name=Value") or reads ("Name") a setting; reading an unset one gives "". */
	String process(String setting) {
		int eq = setting.indexOf('=');
		if (eq < 0) {
			String value = SETTINGS.get(setting.trim().toLowerCase());
			return value == null ? "" : value;
		}
		SETTINGS.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
		return "";
	}

	void setMode(int value) {
		mode = value;
	}
}
