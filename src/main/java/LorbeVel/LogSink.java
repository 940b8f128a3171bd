package LorbeVel;

/**
 * Levels and values are plain ints; this interface fixes no range or meaning for them.
 */
public interface LogSink {

    void logMessage(int level, String category);

    void logError(int value, String message);

    void logDebug(int value, String message);

    void logDetailed(int level, String message, String detail);

    void logLines(String[] list);

    void logSummary(String title, String source, String target, String[] items, boolean flag);

    void logRecord(byte[] data, String name, String type, String source, String target, String description, boolean[] boolean_array);

    void logLine(String value);

    void logBytes(byte[] data);

    void logRawBytes(byte[] data);

}
