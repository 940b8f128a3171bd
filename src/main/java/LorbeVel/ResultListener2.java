package LorbeVel;

/**
 * Callback set for metadata results such as rows, columns, tables and indexes.
 */
public interface ResultListener2 {
    void onMessage(int severity, String detail);

    void onRow(String schemaName, String tableName, String partitionKey, String[] columns);

    void onLength(long id, int offset, int newOffset, boolean[] flags);

    void onColumn(String schemaName, String tableName, String value);

    void onTable(String schemaName, String tableName, String typeId, String typeName);

    void onName(String name);

    void onIndex(String head, String data, int offset);
}
