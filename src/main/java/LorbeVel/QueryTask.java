package LorbeVel;

/**
 * Runs the query with no preparation or post-processing and fetches results using the configured
 * fetch size and timeout.
 */
class QueryTask extends Executor {

   	 @Override
    protected void prepare() throws Exception {
        // nothing to prepare
    }

    @Override
    protected ResultSet2 process(ResultSet2 result) throws Exception {
        // nothing to process
        return result;
    }
	
    @Override
    public ResultSet2 execute() throws Exception {
        result = runQuery(getSession(), new QueryRef(sql, parameters, null, null));
        return getSession().fetch(result, fetchSize, timeout);
    }
}
