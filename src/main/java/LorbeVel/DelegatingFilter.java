package LorbeVel;

/**
 * Base wrapper that forwards every call to the delegate. Subclasses override only what they
 * filter.
 */
public abstract class DelegatingFilter
implements ResultSet2 {
    protected ResultSet2 delegate;

    protected DelegatingFilter(ResultSet2 delegate) {
        this.delegate = delegate;
    }

    /**
     * Leaves the delegate null. Until one is set, every call returns an empty default: false,
     * null, 0 or -1.
     */
    protected DelegatingFilter() {
    }

    public ResultSet2 getDelegate() {
        return this.delegate;
    }

    /**
     * -1 means no offset is known. It is not forwarded to the delegate.
     */
    public int getOffset() throws Exception {
        return -1;
    }

    @Override
    public boolean next() throws Exception {
        if (this.delegate != null) {
            return this.delegate.next();
        }
        return false;
    }

    @Override
    public boolean previous() throws Exception {
        if (this.delegate != null) {
            return this.delegate.previous();
        }
        return false;
    }

    @Override
    public boolean moveTo(int row) throws Exception {
        if (this.delegate != null) {
            return this.delegate.moveTo(row);
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        if (this.delegate != null) {
            this.delegate.close();
        }
    }

    @Override
    public ColumnSpec[] getColumns() throws Exception {
        if (this.delegate != null) {
            return this.delegate.getColumns();
        }
        return null;
    }

    @Override
    public Object getValue(int index) throws Exception {
        if (this.delegate != null) {
            return this.delegate.getValue(index);
        }
        return null;
    }

    @Override
    public Object getValue(int index, int resultType) throws Exception {
        if (this.delegate != null) {
            return this.delegate.getValue(index, resultType);
        }
        return null;
    }

    @Override
    public int getColumnCount() throws Exception {
        if (this.delegate != null) {
            return this.delegate.getColumnCount();
        }
        return 0;
    }

    @Override
    public int getRowCount() throws Exception {
        if (this.delegate != null) {
            return this.delegate.getRowCount();
        }
        // -1 means the row count is unknown, unlike getColumnCount, which returns 0 with no
        // delegate.
        return -1;
    }

    @Override
    public void setResultHandler(ResultHandler rsHandler) {
        if (this.delegate != null) {
            this.delegate.setResultHandler(rsHandler);
        }
    }
}
