package LorbeVel;

/**
 * Receives results as a stream of callbacks. open comes before the data and close comes last.
 * onComplete reports whether the run succeeded.
 */
public interface ResultSink {
    /**
     * Links the next context in a chain of sinks.
     */
    void setNext(SinkContext next);

    void open() throws Exception;

    void cancel();

    void onTable(String databaseName, String tableName, String type) throws Exception;

    void onSchema(String databaseName, String schemaName) throws Exception;

    void onSchemaObject(String databaseName, Object schema) throws Exception;

    void onEntity(String tableName, String entityName, int rowCount) throws Exception;

    void onEntityInfo(String tableName, EntityInfo entity);

    void onError(int errorCode, String errorMessage, String sqlState,
            String remainingSql);

    void onRowCount(int rowCount) throws Exception;

    void onAffectedRows(int rowCount) throws Exception;

    void onRowStart(int index) throws Exception;

    void onRowEnd(int index) throws Exception;

    void onComplete(boolean success) throws Exception;

    void onMetaData(SourceNode metaData) throws Exception;

    void onColumnValue(String columnName, String value) throws Exception;

    SinkResult getResult();

    void close();
}
