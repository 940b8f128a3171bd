package LorbeVel;

/**
 * Decides when buffered writes are flushed, from the number of pending operations.
 */
interface FlushStrategy
{
    void start() throws Exception;

    boolean shouldFlush(int pendingOperations);
}
