package LorbeVel;

/**
 * Callback for a response split into header, body and errors.
 */
public interface BodyListener {
	/**
	 * Receives the header bytes.
	 * @param input the header bytes.
	 */
	void onHeader(byte [] input);
	/**
	 * Receives body bytes.
	 * @param input the body bytes.
	 */
	void onBody(byte [] input);
	/**
	 * Reports an error.
	 * @param code the error code.
	 * @param message the error message.
	 */
	void onError(int code, String message);
}
