package LorbeVel;

/**
 * A data sink consumes blocks of data and messages.
 */
public interface DataSink2 {
    /**
     * Writes a block of data for processing.
     *
     * @param buffer    the data to write
     * @param ownerName the owner name.
     * @param mimeType  the mime type.
     * @param fileName  the file name.
     * @param append    the append flag.
     *
     */
    void write(byte[] buffer, String ownerName, String mimeType, String fileName, boolean[] append);

    /**
     * Passes a message to the sink.
     *
     * @param msg the message
     *
     */
    void onMessage(String msg);
}
