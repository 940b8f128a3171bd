package LorbeVel;

/**
 * Logging callbacks with a code, message and optional detail, tag or data.
 */
public interface ConnectionLogger extends DataSink2 {
	void logMessage(int code, String message);

	void logNamedMessage(String name, int code, String message);

	void logWarning(int code, String message);

	void logError(int code, String message);

	void logEntry(int code, String message, int detailCode, String detail);

	void logEntryWarning(int code, String message, int detailCode, String detail);

	void logWithDetail(int code, String message, String detail);

	void logEntryFlags(int code, String message, int detailCode, String detail, boolean[] flags);

	void logInfo(int code, String message);

	void logDetail(int code, String message);

	void logData(int code, String message, int detailCode, String detail, String text, byte[] data);

	void logTagged(String tag, String name, String message);

	void logFullEntry(String tag, String name, String message, String detail, String extra);

	void logIndexedEntry(String tag, String name, String message, int index, String detail);
}
