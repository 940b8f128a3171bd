package LorbeVel;

/**
 * Receives raw data with its direction and sequence number, plus status updates.
 */
public abstract interface KeyEventListener {

	public abstract void onDataReceived(byte[] data, String direction, int sequence);

	public abstract void onStatus(int status, String message);
}
