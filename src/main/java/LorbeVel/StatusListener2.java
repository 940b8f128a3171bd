package LorbeVel;

/**
 * Receives progress and status notifications of an operation.
 */
public interface StatusListener2 {
    /**
     * Reports the progress of an operation.
	 * @param totalRowsAffected total number of rows affected.
     * @param percent percent done.
	*/
    public void onProgress(long totalRowsAffected, int percent);
    

	/**
	 * Reports an operation result or status.
	 * @param status status code.
     * @param reason reason of the status.
	*/
	public void onStatus(int status, String reason);


}
