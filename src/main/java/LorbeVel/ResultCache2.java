package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Thread-safe cache keyed by the hex form of each entry's value, soft-capped at 200 entries.
 */
public class ResultCache2
{
    private Hashtable entries;
    private Object lock;
    private int maxSize;
    
    public ResultCache2() {
        this.entries = new Hashtable();
        this.lock = new Object();
        this.maxSize = 200;
    }
    
    public void put(final CacheEntry2 cacheEntry2) {
        synchronized (this.lock) {
            CommonUtil.mapPut(this.entries, cacheEntry2.getValueDigest(), cacheEntry2);
            // Going over the cap removes stale entries and the entry that isNewerThan picks out.
            if (CommonUtil.mapSize(this.entries) > this.maxSize) {
                this.evictStale();
            }
        }
    }
    
    public CacheEntry2 get(final byte[] bytes) {
        synchronized (this.lock) {
            final String hex = CacheEntry2.digest(bytes);
            CacheEntry2 cacheEntry2 = (CacheEntry2)CommonUtil.mapGet(this.entries, hex);
            // A stale entry is removed on lookup and reported as missing.
            if (cacheEntry2 != null && !cacheEntry2.isValid()) {
                CommonUtil.mapRemove(this.entries, hex);
                cacheEntry2 = null;
            }
            return cacheEntry2;
        }
    }
    
    private void evictStale() {
        // mostRecent begins null, which isOlderThan counts as newer, so the oldest entry is found.
        CacheEntry2 mostRecent = null;
        final ElementIterator keyIterator = CommonUtil.keyIterator(this.entries);
        final Vector<String> vector = new Vector<String>();
        while (keyIterator.moveNext()) {
            final String s = (String)keyIterator.getCurrent();
            final CacheEntry2 cacheEntry2 = (CacheEntry2)CommonUtil.mapGet(this.entries, s);
            if (cacheEntry2 == null) {
                continue;
            }
            if (!cacheEntry2.isValid()) {
                vector.add(s);
            }
            if (!cacheEntry2.isOlderThan(mostRecent)) {
                continue;
            }
            mostRecent = cacheEntry2;
        }
        if (mostRecent != null) {
            CommonUtil.mapRemove(this.entries, mostRecent.getValueDigest());
        }
        // Keys are gathered first and removed afterwards rather than during iteration.
        for (int i = 0; i < vector.size(); ++i) {
            CommonUtil.mapRemove(this.entries, vector.get(i));
        }
    }
}
