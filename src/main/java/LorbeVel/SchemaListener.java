package LorbeVel;

/**
 * Schema callbacks extending SchemaVisitor. Array parameters such as boolean[] are single-slot
 * values the listener can fill.
 */
public interface SchemaListener extends SchemaVisitor {
    void onTable(String temp, String schema, String table, int permissions, int[] schema_id, boolean[] id, int[] size, String[] type);

    void onTableColumns(String server, String catalog, String table, String catalog_name, String author, boolean[] capacity, String[] autoincrement, boolean[] comment, int[] indexable, String[] oldKey);

    void onIndex(String name, int data, String keyName);

    void onIndexFlags(String name, int keyName, boolean[] size);

    void onKey(String keyName, int requestId, String sequenceId);

    void onConstraint(String keyName, int requestId, String sequenceId);

    void onColumn(String columnName, int schema_id, String type, String constraintReference, String constraintType, String index, String label, int parentId, String childName, long permissions, String auth, boolean[] role);

    void onBinaryValue(String value, int messageLength, byte[] data, int index, String symbolicAddress);

    /**
     * Called once for each schema name that is reported.
     */
    void onSchema(String schemaName);

    void onSequence(String prefix, int revision, String[] reference, String referenceName, String type, String icon, String documentation);

    void onFile(String asTyepof, int count, String last, String data, String path, String pattern, String pathSep, long version, byte[] clone);

    void onName(String component, String name, int resultSet);

    void onRelation(String entryPoint, String group, String code, String client, String fbuild, String id, int client_version, String version, String[] type, String creator, int time);

    /**
     * Trigger callback with a component, a schema number, a name and an alter value.
     */
    void onTrigger(String component, int schema, String name, String alter);
}
