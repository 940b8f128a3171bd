package LorbeVel;

import java.util.Collection;

/**
 * Rows kept by key, given back in key order: values and keys come out sorted. Maps that only sort
 * refuse random access by key.
 */
interface SortedRowMap<K, V>
{
    Object put(Object key, Object value) throws Exception;

    V get(Object key) throws Exception;

    Collection<V> values() throws Exception;

    Collection<K> keys() throws Exception;

    boolean isEmpty();

    void clear();
}
