package LorbeVel;

/**
 * Output sink callbacks.
 */
public interface ProtocolSink2 {
    /**
     * This interface only declares the callbacks, and the implementing classes decide the output.
     */
    void writeTextIntText(String prefix, int handle, String name);
    void writeInt(int status);
    void writeIntText(int status, String message);
    void writeTextPair(String fieldA, String fieldB);
    void writeIntTextInt(int status, String name, int length);
    void writeTextAt(int idx, String value);
    void writeBinaryRecord(byte[] row, String name, String type, String compression, boolean[] nullIndicators);
    void writeLine(String message);
    void writeEndMarker(int handle);
    /**
     * Carries a message id, transaction id, row count, name bytes and a sequential flag in one
     * record.
     */
    void writeLongRecord(int messageId, long transactionId, int rowCount, byte[] name, boolean sequential);
}
