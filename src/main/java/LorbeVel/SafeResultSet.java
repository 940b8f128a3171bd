package LorbeVel;

/**
 * Delegates everything and replaces non-finite float and double values with null.
 */
public class SafeResultSet implements CacheResultSet {

    private CacheResultSet delegate;

    public SafeResultSet(CacheResultSet delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean next() throws Exception {
        return delegate.next();
    }


    @Override
    public boolean previous() throws Exception {
        return delegate.previous();
    }


    @Override
    public boolean moveTo(int row) throws Exception {
        return delegate.moveTo(row);
    }


    @Override
    public void close() throws Exception {
        delegate.close();
    }


    @Override
    public ColumnSpec[] getColumns() throws Exception {
        return delegate.getColumns();
    }


    @Override
    public Object getValue(int column) throws Exception {
        Object value = delegate.getValue(column);
        // Only getValue and getValueAt are filtered. Cursor movement and metadata pass straight
        // through.
        return sanitize(value);
    }


    @Override
    public Object getValueAt(int row, int column) throws Exception {
        Object value = delegate.getValueAt(row, column);
        return sanitize(value);
    }


    @Override
    public int getPosition() throws Exception {
        return delegate.getPosition();
    }


    @Override
    public int getRowCount() throws Exception {
        return delegate.getRowCount();
    }

    @Override
    public void setHandler(ResultHandler resultHandler) {
        delegate.setHandler(resultHandler);
    }

    // Infinite and NaN floating point values are returned as null
    private Object sanitize(Object value) {
        // Other types, including null, are returned unchanged.
        if (value instanceof Double) {
            Double d = (Double) value;
            if (Double.isInfinite(d) || Double.isNaN(d))
                return null;
        } else if (value instanceof Float) {
            Float f = (Float) value;
            if (Float.isInfinite(f) || Float.isNaN(f))
                return null;
        }
        return value;
    }
}
