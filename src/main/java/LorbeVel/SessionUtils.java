package LorbeVel;

/**
 * Values an OData connection keeps between requests (such as the @odata.context of the last
 * service document), held in the connection's root configuration.
 */
final class SessionUtils {

  private SessionUtils() {
  }

  /** Where the connection keeps its values. */
  static Parameters getCache(ConfigSession config) {
    return config.getRootConfig();
  }

  /** A value kept under the name; null when there is none. */
  static Object getCachedValue(Object cache, String name) throws ODataException {
    return cache == null ? null : ((Parameters) cache).getString(name);
  }
}
