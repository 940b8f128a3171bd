package LorbeVel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * Rows kept sorted by key as they are put, so a row can also be looked up by its key. A key put
 * again replaces the row it had. Keys compare as the query context says (null first).
 */
class IndexedRowMap<K extends SortKey, V> implements SortedRowMap<K, V>
{
    private final TreeMap<K, V> rows;

    public IndexedRowMap(final QueryContext3 context)
    {
        this.rows = new TreeMap<K, V>((a, b) -> a == null ? (b == null ? 0 : -Integer.MAX_VALUE) : a.compareWith(b, context));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object put(Object key, Object value) throws Exception
    {
        return rows.put((K) key, (V) value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) throws Exception
    {
        return rows.get((K) key);
    }

    @Override
    public Collection<V> values()
    {
        return new ArrayList<V>(rows.values());
    }

    @Override
    public Collection<K> keys()
    {
        return new ArrayList<K>(rows.keySet());
    }

    @Override
    public boolean isEmpty()
    {
        return rows.isEmpty();
    }

    @Override
    public void clear()
    {
        rows.clear();
    }
}
