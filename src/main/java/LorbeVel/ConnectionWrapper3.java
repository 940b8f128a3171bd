package LorbeVel;

/**
 * Passes every call straight to a SqlTokenStream and adds no behavior of its own.
 */
public class ConnectionWrapper3 implements Parameters2 {

    private final SqlTokenStream delegate;

    public ConnectionWrapper3(String data) {
        delegate = new SqlTokenStream(data);
    }

    public ConnectionWrapper3(String data, IdentifierEscaper escaper) {
        delegate = new SqlTokenStream(data, escaper);
    }

    public boolean isOpen() {
        return delegate.isOpen();
    }

    public ColumnSet getNextItem() throws Exception {
        return delegate.getNextItem();
    }

    public ColumnSet[] getItems(int batchSize) throws Exception{
        return delegate.getItems(batchSize);
    }

    public ColumnSet getFirstItem() throws Exception {
        return delegate.getFirstItem();
    }

    public ColumnSet getLastItem() throws Exception {
        return delegate.getLastItem();
    }

    public Exception getError(String data) throws Exception {
        return delegate.getError(data);
    }

    public void setName(String name) throws Exception {
        delegate.setName(name);
    }

    public void setPath(String data) throws Exception {
        delegate.setPath(data);
    }

    public int getCount() throws Exception {
        return delegate.getCount();
    }

    public int getIndex() throws Exception {
        return delegate.getIndex();
    }

    public void setIndex(int index) {
        delegate.setIndex(index);
    }

    public ColumnSet getCurrentItem() {
        return delegate.getCurrentItem();
    }

    public String getName() {
        return delegate.getName();
    }

    public String getPath() {
        return delegate.getPath();
    }

    public void close() throws Exception {
        delegate.close();
    }

    /**
     * Static pass-through to ConnectionBase.formatKey.
     */
    public static String formatKey(DataValue value, SqlDialect dialect) {
        return ConnectionBase.formatKey(value, dialect);
    }

}
