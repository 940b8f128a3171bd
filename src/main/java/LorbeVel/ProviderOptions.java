package LorbeVel;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The provider options a connector registers once (Configuration.registerDefaults), keyed by
 * ConnectionProperty2 and read back by the JDBC side as text, lists or objects.
 */
final class ProviderOptions {
	private final Map<ConnectionProperty2, Object> options = Collections.synchronizedMap(new EnumMap<ConnectionProperty2, Object>(ConnectionProperty2.class));

	void put(ConnectionProperty2 key, Object value) {
		options.put(key, value);
	}

	/**
	 * The option as set, or null when it is not set.
	 */
	Object getObject(ConnectionProperty2 key) {
		return options.get(key);
	}

	/**
	 * The option as text, or the default when it is not set.
	 */
	String getOption(ConnectionProperty2 key, String defaultValue) {
		Object value = getObject(key);
		return value == null ? defaultValue : value.toString();
	}

	String getProperty(ConnectionProperty2 key, String defaultValue) {
		return getOption(key, defaultValue);
	}

	/**
	 * The option as a list: a String[] as is, a text split at commas; the default when it is not set.
	 */
	String[] getValue(ConnectionProperty2 key, String[] defaultValue) {
		Object value = getObject(key);
		if (value == null)
			return defaultValue;
		if (value instanceof String[])
			return (String[]) value;
		String[] parts = value.toString().split(",");
		for (int i = 0; i < parts.length; i++)
			parts[i] = parts[i].trim();
		return parts;
	}
}
