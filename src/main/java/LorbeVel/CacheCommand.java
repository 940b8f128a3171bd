package LorbeVel;

/**
 * Command implementation that runs a cache query.
 */
class CacheCommand extends Executor {

    /**
     * Logs a cache event message if reporting is enabled.
     * 
     * @throws Exception If the base step fails
     */
    @Override
    public void validate() throws Exception {
        super.validate();
    
        // Nothing is logged when reporting is disabled.
        if (!traceEnabled)
            return;
        
        //
        // Send query message to report sink
        if (traceEnabled) 
            trace(64, "CACHECACHE");
    }
    
    /**
     * Builds and executes the cache query.
     * 
     * @return The ResultSet2 returned by the cache query
     * @throws Exception If query execution fails
     */
    @Override
    public ResultSet2 execute() throws Exception {
        // The batch flag comes from the context, and the statement's current parameters are
        // passed.
        return new CacheQuery(connection, this.statement).execute(parameters, connection.getBatchSize() > 0);
    }
}
