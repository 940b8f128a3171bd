package LorbeVel;

/**
 * Callback for table and column metadata found while reading a schema.
 */
public interface SchemaVisitor {
    void onTextColumn(String tableName, String text);
    void onTableInfo(String catalog, String path, String schema, int[] tableTypes, String[] cols, String[] colLears, String[] nodes);
    void onBinaryColumn(String catalog, byte[] pathContext, String schema, String table, String column, boolean[] types);
}
