package LorbeVel;

/**
 * Debug layer of a storage chain (DataSession.debugEnabled): prints each call on the storage named
 * name, with its path, and then passes it to the wrapped handler.
 */
class LoggingProvider implements ExtendedHandle {
	private final RequestHandler2 inner;
	private final String name;

	LoggingProvider(RequestHandler2 inner, String name) {
		this.inner = inner;
		this.name = name;
	}

	private void trace(String call, StorageNode node) {
		System.out.println(name + "." + call + "(" + (node == null ? "" : node.getPath()) + ")");
	}

	@Override
	public NodeStatus prepare(StorageNode node) throws ODataException {
		trace("prepare", node);
		return inner.prepare(node);
	}

	@Override
	public void run(StorageNode node) throws ODataException {
		trace("run", node);
		inner.run(node);
	}

	@Override
	public ObjectFilterList query(StorageNode node) throws ODataException {
		trace("query", node);
		return inner.query(node);
	}

	@Override
	public void close() {
		trace("close", null);
		inner.close();
	}

	@Override
	public void reset() {
		trace("reset", null);
		inner.reset();
	}

	@Override
	public RequestHandler2 getDelegate() {
		return inner;
	}
}
