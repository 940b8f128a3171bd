package LorbeVel;

/**
 * Forward-only row source. It must be opened with a session before moveNext or fetchRow are used.
 */
public abstract interface RowReader extends Iterable<Parameters> {
    public abstract boolean moveNext() throws ODataException;

    /**
     * timeout bounds the wait for one row; its unit is set by implementations.
     */
    public abstract boolean fetchRow(final int timeout) throws ODataException;

    public abstract void open(ConfigSession config) throws ODataException;

    public abstract void close() throws ODataException;

    public abstract boolean isClosed();

    public abstract void setFetchSize(int fetchSize) throws ODataException;

    public abstract void setMaxRows(int maxRows) throws ODataException;

    public abstract void setTimeout(int timeout) throws ODataException;
}
