package LorbeVel;

/**
 * Receives messages, raw bytes and per-column change records.
 */
public interface ResultSink2 {
	public void addMessage(int level, String message);
	public void addBytes(byte[] buffer);
	public void addRecord(int linenumber, String filename, int start, String columnName, String value, String oldValue, int usage);
}
