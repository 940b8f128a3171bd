package LorbeVel;

/**
 * A callback used to report progress to another object.
 */
interface ProgressSink {
	/**
	 * Reports progress.
	 * 
	 * @param len The current length.
	 * @param expected The expected length.
	 */
	public void onChunk(long len, int expected);
}
