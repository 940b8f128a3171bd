package LorbeVel;

/**
 * A sink for output records. Each method writes one record of its kind, and the order of calls
 * determines the output order.
 */
public interface RecordWriter2 {
    public void writeCode(int code, String message);

    public void writeNamedCode(String code, int value, String message);

    public void writeFileEntry(String filename, String filetype,
        String timestamp,
        long timeVal, String custom, String extra);

    public void writeMessage(int code, String message);

    public void writeFlag(int flag);

    public void writeError(int code, String message);

    public void writeField(String fieldName, String fieldValue);

    public void writeTagged(int type, String fieldName, String fieldValue);

    public void writeFlags(String format, boolean[] flags);

    public void writeText(String filename, String currentTable);

    public void writeHeader(String userName, String shapeName,
        String majorVersion,
        String minorVersion, String teamTag, boolean finished);

    public void writeBytes(byte[] array, String filename, String currentTable,
        String currentTimestamp,
        boolean[] flags);

    public void writeString(String value);

    public void writeCount(int value);

    public void writeKeyed(String name, int value, String currentTable);

    /**
     * Writes an encoded block together with its version, user and project identifiers.
     */
    public void writeBlock(int version, long userId, int rawProject,
        byte[] encoded);
}
