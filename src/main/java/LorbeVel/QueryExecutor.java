package LorbeVel;

/**
 * Executes a query.
 */
class QueryExecutor extends Executor
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected void prepare() throws Exception
    {
        // nothing to do.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet2 postProcess( ResultSet2 rs ) throws Exception
    {
        // Returns the result unchanged.
        return rs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet2 execute() throws Exception
    {
        // The bound query reference is stored in queryRef before it runs.
        queryRef = bind( getSession(), new QueryRef( statement, parameters, null, null ) );

        return getSession().run( queryRef, context, flags );
    }
}
