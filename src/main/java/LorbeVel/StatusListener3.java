package LorbeVel;

/**
 * Handles status information during an operation.
 */
public interface StatusListener3 {
        /**
         * level is the importance of the status text.
         */
        void onStatus(int level, final String status);

        void onCount(long current, final int total);
}
