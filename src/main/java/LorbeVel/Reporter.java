package LorbeVel;

/**
 * <p>
 * Reporter Interface
 * </p>
 * <p>
 * Receives positional reports and chunks of output data.
 * </p>
 */
public interface Reporter extends DataSink2 {
    //
    // Positional Reporting Operations
    public void logMessage(int part, String tag);

    public void logWarning(int part, String text);

    public void logNamed(String tag, int msgType, String text);

    public void logError(int part, String text);

    public void logDetail(int part, String type, String text);

    public void setEnabled(boolean value);

    public void setFlags(boolean[] data);

    public void finish();

    //
    // Output Operations
    public void reset();

    /**
     * The start position is a long, so chunks can be placed beyond the int range.
     */
    public void writeChunk(long startPos, byte[] data);
} // interface: Reporter
