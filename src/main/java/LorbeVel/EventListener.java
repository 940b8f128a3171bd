package LorbeVel;

/**
 * Listener for status changes, messages and data chunks. It extends {@link DataSink2} interface. 
 */
public interface EventListener   extends DataSink2 {

	/**
	 * Callbacks for status changes, messages, level changes and data chunks. The integer
	 * arguments' meanings are set by the caller.
	 */
	public void onStatus(String code, int severity, String description);

	public void onMessage(int severity, String message);

	public void onNamedMessage(int severity, String message);
	
	public void onLevel(int level);

	public void onChunk(int part, long partLocation, int contextPartCount, byte[] header);

	public void onCount(int contextPartCount);

}
