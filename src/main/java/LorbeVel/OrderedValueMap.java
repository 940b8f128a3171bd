package LorbeVel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Entries are appended unsorted, then sorted once on the first read of keys or values. After that,
 * adding more throws.
 */
class OrderedValueMap<K extends SortKey, V> extends IndexSorter implements ValueMap {

    private final List<K> keys = new ArrayList();
    private final List<V> values = new ArrayList();
    private final QueryContext3 comparator;
    private boolean sorted;
    private boolean empty;

    public OrderedValueMap(QueryContext3 comparator) {
        this.comparator = comparator;
        sorted = false;
        empty = true;
    }

    private int compareKeys(K key1, K key2) {
        // A null key sorts before any non-null key. Since -Integer.MAX_VALUE is not Integer.MIN_VALUE,
        // negating it elsewhere cannot overflow.
        return key1 == null ? key2 == null ? 0 : -Integer.MAX_VALUE : key1.compareWith(key2, this.comparator);
    }

    @Override
    protected int compare(int index1, int index2) {
        return compareKeys(keys.get(index1), keys.get(index2));
    }

    @Override
    protected void swap(int index1, int index2) {
        // Keys and values are swapped together so each value stays paired with its key.
        K key1 = keys.get(index1);
        keys.set(index1, keys.get(index2));
        this.keys.set(index2, key1);
        V value1 = values.get(index1);
        values.set(index1, values.get(index2));
        this.values.set(index2, value1);
    }

    public V addEntry(K key, V value) throws Exception {
        if (sorted) {
            throw ErrorFactory2.toException(new DataSourceException("Sorted-list ordering: put after values is not supported."));
        }
        keys.add(key);
        values.add(value);
        empty = false;
        // Always returns null, since duplicate keys are kept and nothing is replaced.
        return null;
    }

    @Override
    public V get(Object key) throws Exception {
        throw ErrorFactory2.toException(new DataSourceException("Sorted-list ordering: random access by key is not supported."));
    }

    @Override
    public Collection<V> values() {
        if (!sorted) {
            sort(keys.size());
            sorted = true;
        }
        return values;
    }

    @Override
    public Collection<K> keys() {
        if (!sorted) {
            sort(keys.size());
            sorted = true;
        }
        return keys;
    }

    @Override
    public boolean isEmpty() {
        return empty;
    }

    @Override
    public void clear() {
        keys.clear();
        values.clear();
        // empty is reset here, so isEmpty reports true after a clear that follows adds.
        empty = true;
        sorted = false;
    }

    @Override
    public Object put(Object key, Object value) throws Exception {
        return addEntry((K) key, (V) value);
    }
}
