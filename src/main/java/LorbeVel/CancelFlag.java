package LorbeVel;

/**
 * Cancellation flag: once {@link #cancel() set}, {@link #checkCancelled()}
 * throws until the flag is {@link #reset() reset}.
 */
public class CancelFlag {

    /**
     * This is a plain field, not volatile, with no locking.
     */
    private boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    /**
     * Throws on every call until reset, not just once.
     */
    public void checkCancelled() throws Exception {
        if (cancelled)
            throw new CancelledException();
    }

    public void reset() {
        cancelled = false;
    }
}
