package LorbeVel;

/**
 * Told of the errors (type and message) an encoder or a configuration meets while it works.
 */
public interface ErrorCallback {

	void report(int type, String message);
}
