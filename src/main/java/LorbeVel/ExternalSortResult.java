package LorbeVel;

import java.util.Collection;

/**
 * An external sort result; sorts the row values and exposes the rows afterwards.
 */
public class ExternalSortResult
        implements RowMap {

    private final SortBuffer sorter;
    private final SortContext sorterSpec;
    private final int bufferSize;
    private boolean sorterInitialized;
    private boolean empty;

    private Collection<Target> sortedValues;
    private Collection<SortKey> sortedKeys;

    /**
     * Construct with the actual sorter implementation.
     *
     * @param sorterImpl  the sorter implementation to sort the rows
     * @param sorterSpecImpl  the sorter's specification to sort the rows
     * @param sortBufferSizeImpl  the buffer size passed to the sorter when sorting
     */
    public ExternalSortResult(
            final SortBuffer sorterImpl,
            final SortContext sorterSpecImpl,
            final int sortBufferSizeImpl) {
        sorter = sorterImpl;
        sorterSpec = sorterSpecImpl;
        bufferSize = sortBufferSizeImpl;
        sorterInitialized = false;
        sortedValues = null;
        // Stays true until a row is added successfully.
        empty = true;
    }

    /**
     * Add the key/value into the sort buffer.
     *
     * @param key  the key to sort
     * @param value  the value to sort
     * @return always null
     * @throws Exception on failure:
     *          DataSourceException on external sort error
     */
    public Target addRow(
            final SortKey key,
            final Target value)
            throws Exception {

        try {
            // The sorter is initialized lazily, exactly once, by whichever method runs first.
            if (!sorterInitialized) {
                sorter.init(sorterSpec);
                sorterInitialized = true;
            }
            sorter.add(key, value);
            // Set only after sorter.add succeeds, so a failed add leaves the state unchanged.
            this.empty = false;
        } catch (Exception ex) {
            throw ErrorFactory2.wrap(
                    ex, new DataSourceException("External sort: failed to add row."));
        }

        return null;
    }

    /**
     * Get the row value by key.
     *
     * @param key  the key to identify the row to get
     * @return the row selected by the key
     * @throws Exception on failure:
     *          DataSourceException not supported for external sort
     */
    public Target getByKey(
            final Object key)
            throws Exception {
        // Always throws. Callers must iterate values() instead.
        throw ErrorFactory2.toException(
                new DataSourceException(
                        "External sort: random access by key is not supported."));
    }

    /**
     * Get the sorted row values.
     * @return the collection of sorted row values
     * @throws Exception on failure:
     *          DataSourceException on sort error
     */
    @Override
    public Collection<Target> values()
            throws Exception {

        // Results are cached after the first sort. Rows added later do not appear until clear().
        if (sortedValues != null) {
            return sortedValues;
        }
        try {

            if (!sorterInitialized) {
                sorter.init(sorterSpec);
                sorterInitialized = true;
            }

            // sort explicitly here
            //
            sortedValues = sorter.getResult(bufferSize);
        } catch (Exception ex) {
            throw ErrorFactory2.wrap(
                    ex, new DataSourceException("External sort: failed to finalize sorted output."));
        }
        return sortedValues;
    }

    @Override
    public Collection<SortKey> keys()
            throws Exception {

        if (sortedKeys != null) {
            return sortedKeys;
        }
        try {

            if (!sorterInitialized) {
                sorter.init(sorterSpec);
                sorterInitialized = true;
            }

            // need to sort explicitly here and cache
            //
            SortResult sortedResult = sorter.getSortedResult(bufferSize);
            sortedKeys = sortedResult.keys;
            sortedValues = sortedResult.values;
        } catch (Exception ex) {
            throw ErrorFactory2.wrap(
                    ex, new DataSourceException("External sort: failed to finalize sorted output with keys."));
        }
        return sortedKeys;
    }

    @Override
    public boolean isEmpty() {
        return empty;
    }

    @Override
    public Object get(
            final Object key)
            throws Exception {

        return getByKey(key);
    }

    @Override
    public Object put(
            final Object key,
            final Object value)
            throws Exception {

        // The casts throw ClassCastException for keys or values of other types. Returns null, as
        // addRow does.
        return addRow((SortKey)key, (Target)value);
    }

    /**
     * Clears the sorter state and the sorted output state.
     */
    @Override
    public void clear() {
        // Drops the cached output and resets the sorter, so the next call initializes it again.
        sortedValues = null;
        sortedKeys = null;
        sorter.dispose();
        sorterInitialized = false;
        empty = true;
    }
}
