package LorbeVel;

/**
 * Receives the messages and progress (total so far, percent) of the component DataHandlerWrapper
 * wraps.
 */
public interface DataHandler {

	void onMessage(int code, String text);

	void onProgress(long total, int percent);
}
