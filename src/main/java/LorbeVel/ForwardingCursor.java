package LorbeVel;

/**
 * Forwards every cursor call unchanged to the wrapped result set.
 */
final class ForwardingCursor
    implements ResultSet2
{
    private EmptyResultSet delegate;


    public ForwardingCursor(final EmptyResultSet cursor)
    {
        this.delegate = cursor;
    }


    @Override
    public boolean next()
        throws Exception
    {
        return delegate.next();
    }


    @Override
    public boolean previous()
        throws Exception
    {
        return delegate.previous();
    }


    @Override
    public boolean absolute(int iIndex)
        throws Exception
    {
        return delegate.absolute(iIndex);
    }


    @Override
    public void close()
        throws Exception
    {
        this.delegate.close();
    }


    @Override
    public ColumnSpec[] getColumns()
        throws Exception
    {
        return this.delegate.getColumns();
    }


    @Override
    public Object getObject(int i)
        throws Exception
    {
        // The column's own data type is used, so i must also be a valid index into getColumns.
        return this.getValue(i, this.delegate.getColumns()[i].getDataType());
    }


    @Override
    public Object getValue(int column, int sqlType)
        throws Exception
    {
        return this.delegate.getValue(column, sqlType);
    }


    @Override
    public int getType()
    {
        return this.delegate.getType();
    }


    @Override
    public int getRowCount()
        throws Exception
    {
        return this.delegate.getRowCount();
    }


    @Override
    public void setResultHandler(ResultHandler resultHandler)
    {
        this.delegate.setResultHandler(resultHandler);
    }
}
