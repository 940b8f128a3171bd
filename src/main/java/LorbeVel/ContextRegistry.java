package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;

public class ContextRegistry
implements QueryRegistry {

    /** 按键存储的已注册条目 */
    private Hashtable<String, RegistryEntry> entries;
    private Logger4 logger;
    private final Object lock = new Object();

    /**
     * The logger may be null. In that case clear() drops dispose failures silently.
     */
    public ContextRegistry(Logger4 logger) {
        entries = new Hashtable<String, RegistryEntry>();
        this.logger = logger;
    }

    @Override
    public void register(String key, RegistryEntry value) {
        synchronized (lock) {
            entries.put(key, value);
        }
    }

    @Override
    public RegistryEntry lookup(String key) {
        synchronized (lock) {
            // An absent key returns null, the same as a key registered with a null entry.
            if (entries.containsKey(key)) {
                return entries.get(key);
            }
        }
        return null;
    }

    public void unregister(String key) {
        synchronized (lock) {
            entries.remove(key);
        }
    }

    @Override
    public void clear() {
        // Every entry is disposed and the map is emptied, all under the lock. A failing dispose is
        // logged at level 4 and the loop moves on to the remaining entries.
        synchronized (lock) {
            Enumeration<String> keys = entries.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                RegistryEntry entry = entries.get(key);
                try {
                    entry.dispose();
                } catch (Exception e) {
                    if (logger != null) {
                        logger.log(4, LogCategory.CONTEXT, ErrorFormat.format(e));
                    }
                }
            }
            // Runs even when some dispose calls threw, so the registry always ends up empty.
            entries.clear();
        }
    }
}
