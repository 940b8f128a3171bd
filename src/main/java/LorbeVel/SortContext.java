package LorbeVel;

import java.util.Comparator;

/**
 * What an external sort (SortBuffer) takes from the query it sorts for: the codec that writes
 * keys and rows to runs, the store of the runs, the order of the keys, the flag that cancels the
 * query, and when a batch held in memory is full and is sorted and written as a run.
 */
interface SortContext
{
    ResultCodec getStore();

    SortRunStore getEncryptor();

    Comparator<Row> getComparator();

    CancelFlag getListener();

    /** The number of entries a batch holds before it is written as a run. */
    int getThreshold();

    boolean isAboveThreshold(int count);

    /** Called once a full batch has been written as a run. */
    void flush() throws Exception;

    default ResultCodec getCodec()
    {
        return getStore();
    }

    default CancelFlag getMonitor()
    {
        return getListener();
    }

    default boolean isBatchFull(int count)
    {
        return isAboveThreshold(count);
    }

    default void onBatchFlushed() throws Exception
    {
        flush();
    }
}
