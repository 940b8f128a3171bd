package LorbeVel;

import java.util.Hashtable;

/**
 * A function node whose value depends on the order of the rows (a window function): the resolver
 * gives it the ORDER BY / PARTITION BY groups of its window as children. Its rows are taken into
 * the partition and order caches the window functions of a query share (processRow), and its
 * values computed over them (buildResult).
 */
interface OrderContext extends Clause
{
    /**
     * True when the rows must be read in order through the window (ranking functions and frames
     * other than the running one), so an ORDER BY that repeats the partitions is kept.
     */
    boolean canStream();

    /** True when the partition and order caches must be built again for this term. */
    boolean isRebuildNeeded(Hashtable<String, IndexedRowMap<RowGroup, Target>> partitionCache,
            Hashtable<String, OrderedValueMap<SortKey, Target>> orderCache);

    /** Takes one source row into the partition and order caches. */
    void processRow(Target row, int bufNo, Hashtable<String, IndexedRowMap<RowGroup, Target>> partitionCache,
            Hashtable<String, OrderedValueMap<SortKey, Target>> orderCache) throws Exception;

    /** Computes the values of the cached rows; gives the rows in order, or null. */
    ResultBuffer buildResult(QueryContext3 context, int bufNo,
            Hashtable<String, IndexedRowMap<RowGroup, Target>> partitionCache,
            Hashtable<String, OrderedValueMap<SortKey, Target>> orderCache) throws Exception;

    /** The key of the partition cache shared with terms of the same PARTITION BY. */
    String getPartitionKey();

    /** The key of the order cache shared with terms of the same ORDER BY. */
    String getOrderKey();

    void releaseResources();

    /** The offset of the term's value in a window row. */
    void setRowOffset(int rowOffset);
}
