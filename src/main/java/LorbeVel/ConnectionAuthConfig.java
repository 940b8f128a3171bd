package LorbeVel;

import java.util.Hashtable;

/**
 * The settings given in one connection property as a connection string, e.g.
 * AWSWorkloadIdentityConfig="AuthScheme=AwsRootKeys;AccessKey=...;SecretKey=...". Names are matched
 * without regard to case; the connection the property belongs to stays the settings' connection.
 */
class ConnectionAuthConfig implements SettingsProvider {
    private final Connection2 connection;
    private final Hashtable<String, String> values = new Hashtable<String, String>();

    ConnectionAuthConfig(Connection2 connection, String property) {
        this.connection = connection;
        for (ConnectionProperty part : ConnectionStringParser.parse(connection.getProperty(property))) {
            set(part.name, part.value);
        }
    }

    /** Sets a setting; a null value removes it. */
    void set(String name, String value) {
        if (value == null) {
            values.remove(name.toLowerCase());
        } else {
            values.put(name.toLowerCase(), value);
        }
    }

    @Override
    public String getSetting(String name) {
        return values.get(name.toLowerCase());
    }

    @Override
    public boolean getBooleanSetting(String name, boolean defaultValue) {
        return StringUtils.parseBoolean(getSetting(name), defaultValue);
    }

    @Override
    public void setSetting(String name, String value) {
        set(name, value);
    }

    @Override
    public SchemaAccess getSettings() {
        return connection;
    }
}
