package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionSettings2 extends Connection2 {
    private int timeout;
    private long lastUsed;
    /**
     * The creation time is taken when the object is constructed.
     */
    private long created = System.currentTimeMillis();
    private boolean dirty;
    private ConnectionProfile lastResult;
    private ConnectionSettingsPool pool;

    public ConnectionSettings2(String str) {
        super(str);
    }

    @Override // LorbeVel.ConnectionBase
    public ConnectionBase createInstance() {
        return new DriverConnection();
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean z) {
        this.dirty = z;
    }

    public long getCreated() {
        return this.created;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int i) {
        this.timeout = i;
    }

    public long getLastUsed() {
        return this.lastUsed;
    }

    public void setLastUsed(long j) {
        this.lastUsed = j;
    }

    /** The pool the connection belongs to; null when it is not pooled. */
    public ConnectionSettingsPool getPool() {
        return this.pool;
    }

    void setPool(ConnectionSettingsPool pool) {
        this.pool = pool;
    }

    /** The key of the pool the connection is (or would be) kept in, as the "PoolKey" attribute. */
    public void setPoolKey(String poolKey) {
        setAttribute("PoolKey", poolKey);
    }

    /** Registers the sink that takes the connection's log (see getService). */
    public void setLogSink(LogSink sink) {
        setAttribute(LogSink.class.getName(), sink);
    }

    /** The settings of the one request the connection is made for, as the "RequestProperties" attribute; null clears them. */
    public void setRequestProperties(Hashtable properties) {
        setAttribute("RequestProperties", properties);
    }

    /** Makes the connection ready for use: it counts as used from now. */
    public void open() {
        setLastUsed(System.currentTimeMillis());
    }

    public ConnectionProfile getLastResult() {
        return this.lastResult;
    }

    /**
     * The profile must not be null. The last-used time is also updated, and the connection string
     * and driver name are copied from the profile.
     */
    public void setLastResult(ConnectionProfile profile) {
        this.lastResult = profile;
        setLastUsed(System.currentTimeMillis());
        setConnectionString(profile.getConnectionString());
        setDriverName(profile.getDriverName());
    }

    public void applyProperties(ConnectionProfile profile) {
        Hashtable properties = profile.getProperties();
        // When the profile has no properties, its settings are applied here and a copy of the
        // resulting properties is stored back on the profile, so the next call uses the else
        // branch.
        if (properties == null) {
            Hashtable settings = profile.getSettings();
            Enumeration keys = settings.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                setProperty(key, settings.get(key));
            }
            Hashtable hashtable = new Hashtable();
            for (String key : getKeys()) {
                hashtable.put(key, getProperty(key));
            }
            profile.setProperties(hashtable);
        } else {
            setProperties(properties);
        }
        // The settings key is looked up in lower case. A missing or non-boolean value counts as
        // false, and config-only mode is only switched on, never off.
        if (StringUtils.toBoolean((String) profile.getSettings().get("DriverConfigOnly".toLowerCase()), false)) {
            setProperty("DriverConfigOnly", "true");
        }
    }

    /**
     * Replaces every existing property with the entries of the given table.
     */
    public void setProperties(Hashtable hashtable) {
        for (String name : getKeys()) {
            setProperty(name, (Object) null);
        }
        Enumeration keys = hashtable.keys();
        while (keys.hasMoreElements()) {
            String str = (String) keys.nextElement();
            setProperty(str, hashtable.get(str));
        }
    }
}
