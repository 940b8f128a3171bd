package LorbeVel;

/**
 * Runs the query with no preparation or post-processing, with the configured timeout.
 */
class QueryTask extends Executor {

   	 @Override
    protected void prepare() throws Exception {
        // nothing to prepare
    }

    @Override
    protected ResultSet2 postProcess(ResultSet2 result) throws Exception {
        // nothing to process
        return result;
    }
	
    @Override
    public ResultSet2 execute() throws Exception {
        command = prepare(getConnection().getSourceMetadata(), new QueryRef(statement, parameters, null, null));
        return getConnection().getSourceMetadata().execute(command, parameters, options);
    }
}
