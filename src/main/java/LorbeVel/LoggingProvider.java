package LorbeVel;

/**
 * A handler layer of debug mode (StorageProvider.open): prints each call on the storage chain
 * under the storage's name, with its time or its error, and passes it on.
 */
final class LoggingProvider implements ExtendedHandle
{
	private final RequestHandler2 delegate;
	private final String name;

	LoggingProvider(RequestHandler2 delegate, String name)
	{
		this.delegate = delegate;
		this.name = name;
	}

	@Override
	public RequestHandler2 getDelegate()
	{
		return delegate;
	}

	private void log(String call, StorageNode node, long start, Throwable error)
	{
		String line = name + "." + call + "(" + (node == null ? "" : node.toString()) + ") "
				+ (System.currentTimeMillis() - start) + " ms";
		System.out.println(error == null ? line : line + " failed: " + error.getMessage());
	}

	@Override
	public NodeStatus prepare(StorageNode service) throws ODataException
	{
		long start = System.currentTimeMillis();
		try {
			NodeStatus status = delegate.prepare(service);
			log("prepare", service, start, null);
			return status;
		} catch (ODataException | RuntimeException e) {
			log("prepare", service, start, e);
			throw e;
		}
	}

	@Override
	public void run(StorageNode service) throws ODataException
	{
		long start = System.currentTimeMillis();
		try {
			delegate.run(service);
			log("run", service, start, null);
		} catch (ODataException | RuntimeException e) {
			log("run", service, start, e);
			throw e;
		}
	}

	@Override
	public ObjectFilterList query(StorageNode service) throws ODataException
	{
		long start = System.currentTimeMillis();
		try {
			ObjectFilterList list = delegate.query(service);
			log("query", service, start, null);
			return list;
		} catch (ODataException | RuntimeException e) {
			log("query", service, start, e);
			throw e;
		}
	}

	@Override
	public void close()
	{
		System.out.println(name + ".close()");
		delegate.close();
	}

	@Override
	public void reset()
	{
		delegate.reset();
	}
}
