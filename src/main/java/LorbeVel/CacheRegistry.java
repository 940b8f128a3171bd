package LorbeVel;

import java.util.Hashtable;

/**
 * Registry of cached entries.
 */
class CacheRegistry extends AddressBase {

    /** If the cache is enabled or not. */
    public static boolean enabled = false;

    /** The cached entries. */
    private static final Hashtable cache = new Hashtable();

    /**
     * Empty all the values in the cache.
     */
    public static void clearCache() {
        // Clearing locks on the table itself, so other code that also locks on the table never
        // sees a half-cleared cache.
        synchronized (cache) {
            cache.clear();
        }
    }

}
