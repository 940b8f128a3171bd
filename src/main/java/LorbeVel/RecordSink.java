package LorbeVel;

/**
 * Callbacks for file metadata, schema and column definitions, and row values. The interface fixes
 * no order of arrival and no meaning for the flag arrays beyond their types.
 */
public interface RecordSink {
    void recordFileMetadata(String name, String type, String description, String path, boolean[] flags, String[] keys, boolean[] options, int[] sizes, String[] values);

    void recordVersion(String name, int version);

    void recordSchemaDefinition(String name, String type, String schema, String table, String column, int size, String format, String[] values, String defaultValue, int precision);

    void recordColumnDefinition(int index, String name, String type, String schema, String table, String column, int size, String format, long length, String defaultValue, boolean[] flags);

    void recordStringValue(int index, String value);

    void recordNamedValue(int index, String name, String value);

    void recordBinaryValue(int index, byte[] data, int length, String type);

    void recordBlobValue(byte[] data, String name, String type, String format, boolean[] flags);

    void recordText(String text);

    void recordStringList(int index, String[] values, String name, String type, String format, String description);

    void recordLargeBinary(int index, String name, String type, String schema, String table, String column, long length, byte[] data);
}
