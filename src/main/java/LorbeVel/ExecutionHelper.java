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

	/**
	 * Whether the source commits each statement by itself; Connection3 has no such question, so
	 * only sources that answer it are asked, and any other counts as auto-commit.
	 */
	public boolean getAutoCommit() throws Exception {
		if (delegate instanceof ExecModel)
			return ((ExecModel) delegate).getAutoCommit();
		if (delegate instanceof ProtocolContext)
			return ((ProtocolContext) delegate).isAutoCommit();
		return true;
	}

	/** The primary keys of the table from sources that report them; none from any other. */
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
		if (delegate instanceof ExecModel)
			return ((ExecModel) delegate).getPrimaryKeys(catalog, schema, table);
		if (delegate instanceof ProtocolContext)
			return ((ProtocolContext) delegate).getPrimaryKeys2(catalog, schema, table);
		return new PrimaryKeyInfo[0];
	}
}
