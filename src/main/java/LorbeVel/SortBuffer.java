package LorbeVel;

import java.util.Collection;

/**
 * Sorts rows by key, spilling sorted runs to the sort context's store when a batch is full.
 */
interface SortBuffer
{
    void init(SortContext context) throws Exception;

    void add(SortKey key, Target value) throws Exception;

    /** The sorted rows, at most maxBuffer of them when maxBuffer is not negative. */
    Collection<Target> getResult(int maxBuffer) throws Exception;

    /** The sorted rows with their keys. */
    SortResult getSortedResult(int maxBuffer) throws Exception;

    /** Drops the sorted state and the runs. */
    void dispose();
}
