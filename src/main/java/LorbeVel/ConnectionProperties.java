package LorbeVel;

/**
 * A set of named parameter values, as Parameters; also the helpers for the property store of a
 * session.
 */
public interface ConnectionProperties extends Parameters {

  /**
   * Nothing shown reads this flag.
   */
  public static boolean enabled = false;

  public static Object getProperty(ConfigSession session, String key) throws ODataException {
    return getProperty(getPropertyStore(session), key);
  }

  /**
   * Returns null both for a missing key and for a key stored with a null value.
   */
  public static Object getProperty(QueryRegistry pstore, String key) throws ODataException {
    PropertyHolder h = (PropertyHolder) pstore.lookup(key);
    if (h != null) {
      return h.value;
    }
    return null;
  }

  public static void setProperty(ConfigSession session, String key, Object value) throws ODataException {
    setProperty(getPropertyStore(session), key, value);
  }

  /**
   * An existing holder is reused and re-registered under the same key, so only one holder per key
   * stays in the store.
   */
  public static void setProperty(QueryRegistry pstore, String key, Object value) throws ODataException {
    PropertyHolder h = (PropertyHolder) pstore.lookup(key);
    if (h == null) {
      h = new PropertyHolder();
    }
    h.value = value;
    pstore.register(key, h);
  }

  public static class PropertyHolder implements RegistryEntry {

    public Object value;

    /**
     * Drops the value when the registry releases the entry.
     */
    @Override
    public void release() throws Exception {
      value = null;
    }
  }

  /**
   * Assumes the session holds a DriverConnection under "connection"; otherwise the cast or the
   * call fails.
   */
  public static QueryRegistry getPropertyStore(ConfigSession session) throws ODataException {
    DriverConnection  conn = (DriverConnection) session.getObject("connection");
    return conn.getRegistry();
  }

  /**
   * Copies config parameters to another config parameters hierarchy.
   *
   * @param src the parameters to copy from
   * @param dst the parameters to copy into
   * @throws ODataException if a parameter cannot be read or written
   */
  public static void copyTree(Parameters src, Parameters dst) throws ODataException {
    // Every indexed value of each name is copied.
    for (String pname: src.getNames()) {
      for (int i=0; i < src.count(pname); i++) {
        dst.setValueAt(pname, src.getValue(pname, i), i);
      }
    }
  }

  /** Creates an instance through the public no-argument constructor. */
  public static Object newInstance2(Class cls) throws ODataException {
    try {
      return cls.getConstructor().newInstance();
    }
    catch (Exception e) {
      // Reflection failures are rethrown as ODataException, including a missing public no-argument
      // constructor.
      throw ErrorFactory2.wrap((Throwable) e);
    }
  }

  /** Check array for objects of specific class */
  public static boolean containsClass(Object[] vect, Class cls) {
    // Checks for an exact class match, so subclasses do not count. A null element throws
    // NullPointerException.
    for (int i=0; i<vect.length; i++) {
      if (vect[i].getClass().equals(cls)) {
        return true;
      }
    }
    return false;
  }

}
