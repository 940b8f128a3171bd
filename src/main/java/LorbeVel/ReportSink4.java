package LorbeVel;

/**
 * <p>
 * ReportSink Interface
 * </p>
 * <p>
 * An interface for receiving reports about events.
 * </p>
 */
public interface ReportSink4 {
    //
    // Interface: ReportSink
    public void logMessage(int part, String tag);

    /**
     * The message type is sent along with the tag and text.
     */
    public void logNamed(String tag, int msgType, String text);

    public void logWarning(int part, String text);

    public void setSeverity(int value);

    public void logError(int part, String text);

    public void log(String text, String tag);

    public void logDetail(int part, String type, String text);

    public void setFlags(String path, boolean[] data);

    public void addEntry(String col, String raw, String name, String display, String picture, boolean missing);

    /**
     * The three state strings describe the buffer together with its flags.
     */
    public void write(byte[] buffer, String correctState, String traversalState, String errorState, boolean[] data);

    public void logText(String text);

    public void setLimit(int bytes);

    /**
     * The start is a long, while the end is an int.
     */
    public void logRange(int state, long from, int to);
} // interface: ReportSink4
