package LorbeVel;

/**
 * A storage handler that wraps another and sends each of its operations through
 * {@link #invoke(Object, Object[])}, so that a subclass can act around every call (retry it, for
 * example). The operation is named by its method name and the arguments are those of the call.
 * close and reset go straight to the wrapped handler.
 */
public abstract class InvokerBase implements ExtendedHandle {

	protected final RequestHandler2 provider;

	protected InvokerBase(RequestHandler2 provider) {
		this.provider = provider;
	}

	@Override
	public RequestHandler2 getDelegate() {
		return provider;
	}

	/**
	 * Runs the named operation on the wrapped handler.
	 *
	 * @param ref  the operation: "prepare", "run" or "query"
	 * @param args its arguments
	 * @return what the operation returned (null for run)
	 */
	public Object invoke(Object ref, Object[] args) throws Throwable {
		String operation = String.valueOf(ref);
		StorageNode node = (StorageNode) args[0];
		if ("prepare".equals(operation))
			return provider.prepare(node);
		if ("run".equals(operation)) {
			provider.run(node);
			return null;
		}
		if ("query".equals(operation))
			return provider.query(node);
		throw new IllegalArgumentException("Unknown operation: " + operation);
	}

	@Override
	public NodeStatus prepare(StorageNode service) throws ODataException {
		return (NodeStatus) call("prepare", service);
	}

	@Override
	public void run(StorageNode service) throws ODataException {
		call("run", service);
	}

	@Override
	public ObjectFilterList query(StorageNode service) throws ODataException {
		return (ObjectFilterList) call("query", service);
	}

	@Override
	public void close() {
		provider.close();
	}

	@Override
	public void reset() {
		provider.reset();
	}

	private Object call(String operation, StorageNode node) throws ODataException {
		try {
			return invoke(operation, new Object[] { node });
		} catch (ODataException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Error ex) {
			throw ex;
		} catch (Throwable ex) {
			throw ExceptionWrapper.wrap(ex);
		}
	}
}
