package LorbeVel;

/**
 * The settings (SettingsProvider) of a connection, read from and written to the connection's properties.
 */
class DefaultConnectionSettings implements SettingsProvider {
    private final SchemaAccess connection;

    DefaultConnectionSettings(SchemaAccess connection) {
        this.connection = connection;
    }

    @Override
    public String getSetting(String name) {
        return connection.getProperty(name);
    }

    @Override
    public boolean getBooleanSetting(String name, boolean defaultValue) {
        return StringUtils.parseBoolean(getSetting(name), defaultValue);
    }

    @Override
    public void setSetting(String name, String value) {
        try {
            connection.setProperty(name, value);
        } catch (Exception e) {
            throw new IllegalStateException("Could not set the connection property " + name + ".", e);
        }
    }

    @Override
    public SchemaAccess getSettings() {
        return connection;
    }
}
