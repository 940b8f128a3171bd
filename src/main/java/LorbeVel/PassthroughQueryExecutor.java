package LorbeVel;

/**
 * The Class PassthroughQueryExecutor.
 */
public class PassthroughQueryExecutor extends AbstractMetadata {

    
    /** The Constant PASSTHROUGH_NAMES. */
    public static final String PASSTHROUGH_NAMES[] = {
		"ExecSp",
		"NativeQuery"
	};
	
	/**
	 * Instantiates a new passthrough query executor.
	 * 
	 * @param context the context
	 * @param store the store
	 */
	public PassthroughQueryExecutor(SchemaAccess context, Connection3 store) {
		super(context, store);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResultSet2 execute(ResultHandle table, ParamList pc, int minBatchSize) throws Exception {
		// When passthrough is enabled every query goes to the base execute without inspection.
		if (StringUtils.toBoolean(context.getProperty("QueryPassthrough"), false))
			return super.execute(table, pc, minBatchSize);
		QueryRef qr = table.getQueryRef();
		Expression fe = null;
		if (qr.getParser().getSelect() != null)
			fe = qr.getParser().getSelect().getFrom();
		// Only namespaced FROM items are treated as special functions; everything else runs as a
		// SimpleCommand in mode 1.
		if (fe != null && fe.hasNamespace()) {
			String functionName = fe.getName();
			if (StringUtils.equalsIgnoreCase(functionName, "ExecSp")) {
				ProcedureCall excProc = new StoredProcedureCall((Connection2)context);
				excProc.setQuery(qr);
				excProc.setParameters(pc);
				return excProc.execute(minBatchSize);
			}
			else if (StringUtils.equalsIgnoreCase(functionName, "NativeQuery")
					|| StringUtils.equalsIgnoreCase(functionName, "VALUES_DERIVED_TABLE"))
				return super.execute(table, pc, minBatchSize);
		}
		SimpleCommand rq = new SimpleCommand();
		rq.setConnection((Connection2)context);
		rq.setStatement(qr.getParser());
		rq.setMode(1);
		if(pc != null) {
			rq.setParameters(pc);
		}
		rq.execute();
		return rq.getResult();
	}

	/**
	 * Checks if is passthrough.
	 * 
	 * @param fe the fe
	 * 
	 * @return true, if is passthrough
	 */
	public static boolean isPassthrough(Expression fe) {
		return (fe != null && fe.hasNamespace() && StringUtils.containsIgnoreCase(PASSTHROUGH_NAMES, fe.getName()));
	}
	
}
