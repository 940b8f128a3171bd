package LorbeVel;

/**
 * Listener whose callbacks do nothing, shared as one instance wherever a listener is required but
 * events are not wanted.
 */
public class NoOpListener implements ProcessListener {
	private static NoOpListener INSTANCE = new NoOpListener();

	public static NoOpListener getInstance() {
		return INSTANCE;
	}

	@Override
	public void onElementStart(ResultHandle handle, String name, boolean flag, int index) throws Exception {}

	@Override
	public void onElementEnd(ResultHandle handle, OptimizationStep step) throws Exception {}

	@Override
	public void onElementIndexed(ResultHandle handle, OptimizationStep step, int index) throws Exception {}

	@Override
	public void onBlock(AbstractDatabaseCatalog catalog, OptimizationStep step) throws Exception {}

	@Override
	public void onStatement(OptimizationStep step) throws Exception {}

	@Override
	public void onError(Exception exception, ResultSet2 resultSet) throws Exception {}

	@Override
	public void onRequest(QueryLogMessage message, TraceLevel level) throws Exception {}

	@Override
	public void onData(int code, String text, boolean flag) throws Exception {}

	@Override
	public void onComplete(Cursor cursor, ClauseType clause) throws Exception {}

	@Override
	public void onEnd(ResultHandle handle) throws Exception {}

	@Override
	public void onFinish() {}

	@Override
	public String describe() {
		// The empty description marks this listener as having nothing to report.
		return "";
	}

	@Override
	public void onClose() throws Exception {}
}
