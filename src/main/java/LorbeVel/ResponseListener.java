package LorbeVel;

/** Interface to handle stream callback.
 */
public interface ResponseListener {

	/**
	 * Called with an error code and its message.
	 */
	void onError(int code, final String message);

	void onRecord(int number, final String name, int type, final String value,
			final String text, final String extra, int flags);

	void onData(final byte[] data);
}
