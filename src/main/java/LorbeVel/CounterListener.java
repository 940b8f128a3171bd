package LorbeVel;

/**
 * Interface for receiving count updates.
 */
interface CounterListener {

    /**
     * Called to report a count and its increase.
     * 
     * @param count the current count
     * @param increase the increase since the last notification
     */
    void onCount(long count, int increase);
}
