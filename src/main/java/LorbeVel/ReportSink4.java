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
    public void onStatus(int part, String tag);

    /**
     * The message type is sent along with the tag and text.
     */
    public void onWarning(String tag, int msgType, String text);

    public void onInfo(int part, String text);

    public void onCode(int value);

    public void onError(int part, String text);

    public void onPair(String text, String tag);

    public void onTriple(int part, String type, String text);

    public void onFlags(String path, boolean[] data);

    public void onDetails(String col, String raw, String name, String display, String picture, boolean missing);

    /**
     * The three state strings describe the buffer together with its flags.
     */
    public void onWrite(byte[] buffer, String correctState, String traversalState, String errorState, boolean[] data);

    public void onMessage(String text);

    public void onCount(int bytes);

    /**
     * The start is a long, while the end is an int.
     */
    public void onProgress(int state, long from, int to);
} // interface: ReportSink4
