package LorbeVel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The outermost layer of a storage chain: a dynamic proxy of RequestHandler2 whose invocation
 * handler (this class) calls the wrapped handler, so a failure reaches the caller as the wrapped
 * handler's own exception. RemotePaths.describeChain shows the proxy as this handler.
 */
class ProviderWrapper implements InvocationHandler, ExtendedHandle {
	private final RequestHandler2 inner;

	private ProviderWrapper(RequestHandler2 inner) {
		this.inner = inner;
	}

	/** The proxy around inner. */
	static RequestHandler2 wrap(RequestHandler2 inner) {
		return (RequestHandler2) Proxy.newProxyInstance(RequestHandler2.class.getClassLoader(),
				new Class<?>[] { RequestHandler2.class }, new ProviderWrapper(inner));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(inner, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public NodeStatus prepare(StorageNode node) throws ODataException {
		return inner.prepare(node);
	}

	@Override
	public void run(StorageNode node) throws ODataException {
		inner.run(node);
	}

	@Override
	public ObjectFilterList query(StorageNode node) throws ODataException {
		return inner.query(node);
	}

	@Override
	public void close() {
		inner.close();
	}

	@Override
	public void reset() {
		inner.reset();
	}

	@Override
	public RequestHandler2 getDelegate() {
		return inner;
	}
}
