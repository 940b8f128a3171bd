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
        // The prepared handle is stored in command before it runs.
        command = prepare( getConnection().getSourceMetadata(), new QueryRef( statement, parameters, null, null ) );

        return getConnection().getSourceMetadata().execute( command, parameters, options );
    }
}
