package LorbeVel;

/**
 * The information available in the cache
 *
 */
class CacheEntry {
  /**
   * All fields start as null until the cache fills them.
   */
  byte[] data = null;
  String name = null;
  HttpRequestExecutor info = null;
}
