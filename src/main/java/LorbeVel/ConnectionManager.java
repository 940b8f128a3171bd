package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Process-wide registry of connection pools keyed by connection string plus a hash of extra
 * settings; a key without pooling gets a fresh connection per request.
 */
public class ConnectionManager {

  private static final ConnectionManager INSTANCE;
  private static final Object LOCK;
  /**
   * Replaced wholesale under LOCK when a pool is added, so readers outside the lock see either the
   * old or the new complete table.
   */
  private static Hashtable<String, ConnectionSettingsPool> pools;
  private ValueFactory factory;
  private ListenerHolder eventListener;

  static {
    INSTANCE = new ConnectionManager();
    LOCK = new Object();
    pools = new Hashtable();
  }

  public ConnectionManager() {
    factory = null;
  }

  public static ConnectionManager getInstance() {
    return INSTANCE;
  }

  /**
   * Sets the factory on the shared instance; pools created before this call keep whatever factory
   * they got at creation.
   */
  public static ConnectionManager initialize(ValueFactory factory) {
    synchronized (LOCK) {
      INSTANCE.factory = factory;
    }
    return INSTANCE;
  }

  public ConnectionSettingsPool getPool(String key) {
    ConnectionSettingsPool result = null;
    if (key != null && pools.containsKey(key))
      result = pools.get(key);
    return result;
  }

  public SchemaAccess getConnection(String provider, String connectionString) throws Exception {
    return getConnection(provider, connectionString, null);
  }

  public SchemaAccess getConnection(String provider, String connectionString, Hashtable extraConfig) throws Exception {
    return getConnection(provider, connectionString, extraConfig, null);
  }

  /**
   * Double-checked lookup: the unlocked check serves existing pools, the locked recheck stops two
   * threads building the same pool.
   */
  public SchemaAccess getConnection(String provider, String connectionString, Hashtable extraConfig, Hashtable perRequestConfig) throws Exception {
    String poolKey = buildPoolKey(connectionString, extraConfig);
    ConnectionSettingsPool pool = null;
    if (pools.containsKey(poolKey)) {
      pool = pools.get(poolKey);
    } else {
      synchronized (LOCK) {
        if (pools.containsKey(poolKey)) {
          pool = pools.get(poolKey);
        } else {
          Hashtable<String, ?> params = parseProperties(connectionString);
          params = mergeProperties(params, extraConfig);
          // Pooling is off unless "useconnectionpooling" parses as true; then no pool is stored
          // and every call opens its own connection.
          boolean poolingEnabled = StringUtils.parseBoolean((String) params.get("useconnectionpooling"), false);
          if (poolingEnabled) {
            pool = new ConnectionSettingsPool(provider, poolKey, connectionString, params);
            if (factory != null)
              pool.setFactory(factory);
            if (eventListener != null)
              pool.setListener(eventListener);
            // Copy-on-write, so lookups outside the lock always see a complete table
            Hashtable<String, ConnectionSettingsPool> newTable = new Hashtable();
            String key;
            for (Enumeration<String> e = pools.keys(); e.hasMoreElements(); newTable.put(key, pools.get(key)))
              key = e.nextElement();
            newTable.put(poolKey, pool);
            pools = newTable;
            // Started only after being published in the table.
            pool.start();
          }
        }
      }
    }
    LogSink logEvent = null;
    Object logListener;
    // An "_logsinkevent" entry is attached to the returned connection but, starting with "_",
    // never changes the pool key.
    if (extraConfig != null && extraConfig.containsKey("_logsinkevent")) {
      logListener = extraConfig.get("_logsinkevent");
      if (logListener != null && (logListener instanceof LogSink))
        logEvent = (LogSink) logListener;
    }
    ConnectionSettings2 connection;
    if (pool == null) {
      Hashtable<String, ?> params = parseProperties(connectionString);
      params = mergeProperties(params, extraConfig);
      connection = null;
      if (factory == null)
        connection = new ConnectionSettings2(provider);
      else
        connection = factory.create(provider);
      if (logEvent != null)
        connection.setLogSink(logEvent);
      connection.setConnectionString(connectionString);
      connection.setPoolKey(poolKey);
      boolean driverOnly = StringUtils.parseBoolean((String) params.get("DriverConfigOnly".toLowerCase()), false);
      if (driverOnly)
        connection.setProperty("DriverConfigOnly", "true");
      Enumeration<String> names;
      String name;
      // Copies every merged setting onto the connection before it opens.
      for (names = params.keys(); names.hasMoreElements(); connection.setProperty(name, params.get(name)))
        name = names.nextElement();
      connection.setRequestProperties(perRequestConfig);
      if (factory != null)
        factory.apply(connection);
      connection.open();
      return connection;
    } else {
      connection = null;
      if (!pool.isClosed())
        connection = pool.acquire();
      // A pool closed while acquiring is retried from scratch; the per-request settings are not
      // passed on to the retry.
      if (connection == null && pool.isClosed())
        return getConnection(provider, connectionString, extraConfig, null);
      if (logEvent != null && connection != null)
        connection.setLogSink(logEvent);
      return connection;
    }
  }

  /**
   * Pooled connections go back to their pool; unpooled ones are closed. Null is ignored.
   */
  public void releaseConnection(SchemaAccess settings) throws Exception {
    ConnectionSettings2 connection = (ConnectionSettings2) settings;
    if (connection == null)
      return;
    ConnectionSettingsPool pool = connection.getPool();
    if (pool != null)
      pool.release(connection);
    else
      connection.close();
  }

  public void closeAll() throws Exception {
    // Locks the same LOCK used when adding pools.
    synchronized (LOCK) {
      String key;
      for (Enumeration<String> e = pools.keys(); e.hasMoreElements(); closePool(key)) {
        key = e.nextElement();
      }
    }
  }

  public void closePool(String key) {
    if (key == null)
      return;
    synchronized (LOCK) {
      if (pools.containsKey(key)) {
        pools.get(key).close();
        pools.remove(key);
      }
    }
  }

  /**
   * With no extra settings the key is the bare connection string; otherwise the digest of
   * qualifying settings is appended.
   */
  private static String buildPoolKey(String connectionString, Hashtable<String, Object> extraConfig) throws Exception {
    if (extraConfig == null || extraConfig.size() == 0)
      return connectionString;
    Murmur3Hasher hasher = new Murmur3Hasher();
    String key;
    Object value;
    for (Enumeration<String> e = extraConfig.keys(); e.hasMoreElements(); ) {
      key = e.nextElement();
      value = extraConfig.get(key);
      // Only non-empty string settings that are not internal ("_") take part in the key
      if (value != null && !"".equals(value) && !key.startsWith("_") && value instanceof String) {
        hasher.putString(key);
        hasher.putString((String) value);
      }
    }

    return connectionString + hasher.digest();
  }

  /**
   * Settings already in the connection string win; extra entries only fill missing names.
   */
  private Hashtable<String, ?> mergeProperties(Hashtable<String, ?> original, Hashtable<String, Object> extra) {
    if (extra == null)
      return original;
    Hashtable result = new Hashtable(original);
    Enumeration<String> names = extra.keys();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      if (!original.containsKey(name))
        result.put(name, extra.get(name));
    }
    return result;
  }

  private static Hashtable<String, ?> parseProperties(String connectionString) throws Exception {
    Hashtable<String, Object> result = new Hashtable();
    Hashtable<String, ?> params = MetadataService.parseConnectionString(connectionString, true);
    String key;
    // Whitespace is stripped from names, so "Use Connection Pooling" becomes
    // "UseConnectionPooling".
    for (Enumeration<String> names = params.keys(); names.hasMoreElements(); result.put(StringUtils.replaceAll(key, "\\s+", ""), params.get(key))) {
      key = names.nextElement();
    }
    return result;
  }
}
