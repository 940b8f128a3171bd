package LorbeVel;

/**
 * Receives the events of the TLS engine that TlsConfigWrapper forwards: its ByteSink2 events
 * under these names (write -> onWrite, writeBody -> onBody, writeFrame -> onFrame, the DataSink2
 * write -> onHeader, flush -> onFlush, finish -> onFinish, onStatus, onMessage).
 */
public interface TlsListener {

	void onWrite(byte[] data, int offset, int length);

	void onBody(byte[] data, int offset, int length);

	void onStatus(int code, String text);

	void onMessage(String text);

	/** accept[0] is the answer the listener gives back. */
	void onFrame(byte[] data, String first, String second, String third, boolean[] accept);

	/** accept[0] is the answer the listener gives back. */
	void onHeader(byte[] data, String first, String second, String third, boolean[] accept);

	void onFlush();

	void onFinish();
}
