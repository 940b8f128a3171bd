package LorbeVel;

/**
 * Maintains the connection state.
 */
class ConnectionContext {
    public KeyContainer connection;
    public StatementHandle statement;
    public RowCursor rows;
    public DatabaseHandle database;
    public StreamingRowCursor streamingRows;
    public DbmsHandle dbms;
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
