package LorbeVel;

/**
 * <p>
 * CancelToken marks an operation as cancelled
 * </p>
 */
public class CancelToken
{
	// indicates if this token is cancelled; volatile so that the change is
	// visible to all threads
	private volatile boolean cancelled = false;

	/**
	 * <p>
	 * To check if this CancelToken is cancelled
	 * </p>
	 * 
	 * @return true if this CancelToken is cancelled
	 */
	public boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * Cancel this CancelToken
	 */
	public void cancel()
	{
		cancelled = true;
	}
}
