package LorbeVel;

/**
 * Read access to the settings of a connection by property name or by provider option key, for
 * the query layers.
 */
interface ConnectionContext2 {
	/**
	 * The value of a connection property, or null when it is not set.
	 */
	String getProperty(String name);

	/**
	 * Same as getProperty.
	 */
	String get(String name);

	boolean getBoolean(String name, boolean defaultValue);

	/**
	 * Same as getBoolean(String, boolean).
	 */
	boolean getBooleanProperty(String name, boolean defaultValue);

	/**
	 * The value of a provider option, or the default when it is not set.
	 */
	String getSetting(ConnectionProperty2 key, String defaultValue);

	/**
	 * Same as getSetting.
	 */
	String getOrDefault(ConnectionProperty2 key, String defaultValue);

	boolean getBoolean(ConnectionProperty2 key, boolean defaultValue);

	SqlDialect getDialect();

	/**
	 * The connection that provides the converters and other services.
	 */
	Connection2 getServices();
}
