package LorbeVel;

/**
 * Receives the status codes and the named data blocks a component reports while it works.
 */
public interface StatusSink {

	void onCode(int code, String text);

	void logBytes(String name, byte[] data);
}
