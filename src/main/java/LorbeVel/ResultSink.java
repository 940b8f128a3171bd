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

    /**
     * The next context, as setNext linked it.
     */
    SinkContext getTarget();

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

    /**
     * Prepares the sink to serve under a name; sessions are handed to the handler.
     */
    void open(String name, SessionHandler handler);

    void setListener(OperatingMode listener);

    void setLogger(MessageLogger2 logger);

    void setOption(String optionId, String optionValue) throws Exception;

    void setVersionedOption(String optionId, String optionValue, String version) throws Exception;

    void setScopedOption(String optionId, String optionValue, int scope) throws Exception;

    void setIndexedOption(int index, String optionId, String optionValue, String acl) throws Exception;

    void setRawOption(String optionName, String optionValue) throws Exception;

    void setParameter(String name, String value) throws Exception;

    void setProperty(String name, Object value) throws Exception;

    void setPriority(int value) throws Exception;

    void setTimeout(int milliseconds) throws Exception;

    void setPollInterval(int milliseconds) throws Exception;

    void setPolling(boolean polling) throws Exception;

    void setRetries(int retries) throws Exception;

    void keepAlive();
}
