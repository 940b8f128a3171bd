package LorbeVel;

/**
 * Handles progress information during an operation.
 */
public interface ProgressListener4 {

	/**
	 * level is the importance of the status text.
	 */
	void onMessage(int level, final String status);

	void onProgress(long current, final int total);
}
