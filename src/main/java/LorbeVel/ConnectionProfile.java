package LorbeVel;

import java.util.Hashtable;

/**
 * What a pooled connection is opened with: its connection string, driver name and the settings
 * given, and, once applied, a copy of the properties they gave the connection.
 */
public class ConnectionProfile {
    private final String connectionString;
    private final String driverName;
    private final Hashtable settings;
    private Hashtable properties;

    public ConnectionProfile(String connectionString, String driverName, Hashtable settings) {
        this.connectionString = connectionString;
        this.driverName = driverName;
        this.settings = settings;
    }

    public String getConnectionString() {
        return this.connectionString;
    }

    public String getDriverName() {
        return this.driverName;
    }

    public Hashtable getSettings() {
        return this.settings;
    }

    /** The properties the settings gave a connection, or null before they were first applied. */
    public Hashtable getProperties() {
        return this.properties;
    }

    public void setProperties(Hashtable properties) {
        this.properties = properties;
    }
}
