package LorbeVel;

/**
 * Maintains the connection state. It is the context statements are parsed with when no dialect
 * gives its own transformer, so it keeps every transformer hook at its default.
 */
class ConnectionContext extends BaseSqlTransformer {
    public KeyContainer connection;
    public StatementHandle statement;
    public RowCursor rows;
    public Database database;
    public RowCursor streamingRows;
    public DatabaseDialect dbms;
    public BcfksKeyStore logConnector;

    public byte[] buffer;

    /**
     * Constructs an uninitialized <CODE>ConnectionContext</CODE>.
     */
    public ConnectionContext() {
        connection = null;
        statement = null;
        rows = null;
        database = null;
        streamingRows = null;
        dbms = null;
        logConnector = null;

        // The buffer is not allocated here; it starts as ConfigurableProcessor.defaultBuffer.
        buffer = ConfigurableProcessor.defaultBuffer;
    }
}
