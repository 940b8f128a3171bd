package LorbeVel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps only the `capacity` smallest keys, by comparator, in a max-heap with the largest kept key
 * at index 0. values() then heap-sorts them in place into ascending order. For example, with
 * capacity 3, inserting 5, 1, 4, 2 keeps 1, 2, 4.
 */
public class BoundedSortedMap<K extends SortKey, V> implements ResultMap
{
    private final ArrayList<K> keys = new ArrayList<K>();
    private final ArrayList<V> values = new ArrayList<V>();
    private final QueryContext3 comparator;
    private final int capacity;
    private boolean sorted;
    private boolean empty;

    public BoundedSortedMap(final QueryContext3 comparator, final int capacity)
    {
        this.comparator = comparator;
        this.capacity = capacity;
        this.sorted = false;
        this.empty = true;
    }

    /**
     * A null first key sorts before any non-null key, and two nulls are equal. A null second key
     * is passed on to compareWith.
     */
    private int compare(K a, K b)
    {
        if (a == null)
        {
            return b == null ? 0 : -Integer.MAX_VALUE;
        }

        return a.compareWith(b, this.comparator);
    }

    public V insert(final K key, final V val) throws Exception
    {
        // values() reorders the arrays into sorted order, which breaks the heap shape, so further
        // inserts are refused.
        if (this.sorted)
        {
            throw ErrorFactory2.wrap(new DataSourceException("Bounded ordering: put after values is not supported."));
        }

        final int size = this.keys.size();
        if (size < this.capacity)
        {
            // The heap isn't full yet, so insert normally.
            this.keys.add(key);
            this.values.add(val);
            this.siftUp(size);
        }
        else if (this.compare(key, this.keys.get(0)) < 0)
        {
            // The key sorts before the largest kept key at the root,
            // so it replaces the root.
            this.keys.set(0, key);
            this.values.set(0, val);

            this.siftDown(0, keys.size());
        }

        // Set even when the key was discarded, since something was offered. Returns null always;
        // no previous value is tracked.
        this.empty = false;
        return null;
    }

    @Override
    public V get(final Object key) throws Exception
    {
        throw ErrorFactory2.wrap(new DataSourceException("Bounded ordering: random access by key is not supported."));
    }

    /**
     * The first call sorts in place and caches the result. Later calls return the same list. Each
     * pass moves the current maximum to the end and shrinks the heap, which gives ascending order.
     */
    @Override
    public Collection<V> values()
    {
        if (this.sorted)
        {
            return this.values;
        }

        // Progressively reorder the heap by extracting elements
        for (int i = this.keys.size() - 1; i > 0; --i)
        {
            this.swap(0, i);
            this.siftDown(0, i);
        }

        this.sorted = true;
        return this.values;
    }

    @Override
    public Collection<K> keys() throws Exception
    {
        throw ErrorFactory2.wrap(new DataSourceException("Bounded ordering: key enumeration is not supported."));
    }

    @Override
    public boolean isEmpty()
    {
        return this.empty;
    }

    @Override
    public void clear()
    {
        this.keys.clear();
        this.values.clear();
        this.sorted = false;
        this.empty = true;
    }

    /**
     * Stops when the child is not greater than its parent, keeping the max-heap rule. The parent
     * of pos is (pos-1)/2, so the parent of 5 is 2.
     */
    private void siftUp(int pos)
    {
        while (pos > 0)
        {
            final int ppos = (pos - 1) / 2;
            if (this.compare(keys.get(pos), keys.get(ppos)) <= 0)
            {
                break;
            }

            this.swap(pos, ppos);
            pos = ppos;
        }
    }

    /**
     * The second parameter bounds the live heap, which is less than the list size during sorting.
     * The children of pos are 2*pos+1 and 2*pos+2.
     */
    private void siftDown(int pos, final int capacity)
    {
        while (true)
        {
            final int cpos1 = pos * 2 + 1;
            final int cpos2 = cpos1 + 1;

            if (cpos1 >= capacity)
            {
                break;
            }

            int maxpos = pos;
            if (this.compare(keys.get(cpos1), keys.get(maxpos)) > 0)
            {
                maxpos = cpos1;
            }

            if (cpos2 < capacity && this.compare(keys.get(cpos2), keys.get(maxpos)) > 0)
            {
                maxpos = cpos2;
            }

            if (maxpos == pos)
            {
                break;
            }

            this.swap(pos, maxpos);
            pos = maxpos;
        }
    }

    /**
     * Keys and values move together so their indexes stay paired.
     */
    private void swap(final int pos1, final int pos2)
    {
        K t1 = keys.get(pos1);

        keys.set(pos1, keys.get(pos2));
        keys.set(pos2, t1);

        V t2 = values.get(pos1);

        values.set(pos1, values.get(pos2));
        values.set(pos2, t2);
    }

    @Override
    public Object put(Object key, Object value) throws Exception
    {
        return this.insert((K) key, (V) value);
    }
}
