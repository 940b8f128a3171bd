package LorbeVel;

/**
 * The events of the protocol client component (ProtocolClient) that DelegatingClient receives and
 * forwards: log lines, levels, properties, flags, records and data blocks.
 */
public interface LogSink5 extends DataSink2 {

	void logMessage(int level, String message);

	void logEntry(String name, int code, String text);

	void logWarning(int code, String text);

	void setLevel(int level);

	void logError(int code, String text);

	void setProperty(String name, String value);

	void logPair(int code, String name, String value);

	void fillFlags(String name, boolean[] flags);

	void addRecord(String name, String value, String detail, String path, String extra, boolean flag);

	void clearLevel(int level);

	void logTriple(String name, int code, String text);

	void writeBlock(int direction, long total, int count, byte[] data);
}
