package LorbeVel;

/**
 * Adds tracing and EXPLAIN handling around the standard execute.
 */
public class ExecutionHelper extends AbstractMetadata {

	public ExecutionHelper(SettingsProvider2 context, Connection3 schema) {
		super(context, schema);
	}
	
	@Override
    public ResultSet2 execute(final ResultHandle table, final ParamList parameters, int maxRows) throws Exception {
		
		Exception executionError = null;
		ResultSet2 resultSet = null;
		
		ProcessListener tracer = ExecModel.getTracer(table);
		tracer.onElementEnd(table, OptimizationStep.PUSHING_QUERY);
		try {
			if (table != null && table.getProperties() != null) {
				// Marked false before execution; the flag is read elsewhere.
				table.getProperties().put("ExecutedFromTopOfChain", false);
				if (ExplainMode.isActive(table)) {
			    	// Non-verbose EXPLAIN returns a result without executing the query; verbose
			    	// EXPLAIN only expands asterisks and then executes normally.
			    	if (!ExplainMode.isVerbose(table))
			    		resultSet = ExplainMode.execute(table, delegate, parameters, maxRows);
			    	else
			    		ExplainMode.expandAsterisks(table);
				}
			}
			if (resultSet == null)
				resultSet = super.execute(table, parameters, maxRows);
			return resultSet;
		} catch (Exception e) {
			executionError = e;
			throw e;
		} finally {
			// Runs on both success and failure; executionError is null on success.
			tracer.onError(executionError, resultSet);	
		}
	}
	
	public Connection3 getStore() {
		return delegate;
	}

	public boolean hasDelegate() {
		return delegate != null;
	}
	
	public boolean hasNoStore() {
		return delegate == null;
	}
}
