package LorbeVel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The outer layer of a storage's handler chain (StorageProvider.open): a dynamic proxy that has
 * every interface of the storage itself, so what the storage offers beyond RequestHandler2 stays
 * reachable through the chain. The handler calls go through the wrapped chain; the storage's own
 * calls go to the storage. The proxy's invocation handler is this wrapper (RemotePaths shows it
 * so).
 */
final class ProviderWrapper implements ExtendedHandle, InvocationHandler
{
	private final RequestHandler2 chain;
	private final RequestHandler2 storage;

	private ProviderWrapper(RequestHandler2 chain)
	{
		this.chain = chain;
		this.storage = RemotePaths.getInnermost(chain);
	}

	/** The chain behind a proxy with the interfaces of its innermost storage. */
	static RequestHandler2 wrap(RequestHandler2 chain)
	{
		ProviderWrapper wrapper = new ProviderWrapper(chain);
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		interfaces.add(ExtendedHandle.class);
		for (Class<?> c = wrapper.storage.getClass(); c != null; c = c.getSuperclass())
			for (Class<?> i : c.getInterfaces())
				interfaces.add(i);
		return (RequestHandler2) Proxy.newProxyInstance(ProviderWrapper.class.getClassLoader(),
				interfaces.toArray(new Class<?>[0]), wrapper);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		Class<?> owner = method.getDeclaringClass();
		boolean handlerCall = owner == Object.class || owner.isAssignableFrom(ExtendedHandle.class);
		try {
			return method.invoke(handlerCall ? this : storage, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public RequestHandler2 getDelegate()
	{
		return chain;
	}

	@Override
	public NodeStatus prepare(StorageNode service) throws ODataException
	{
		return chain.prepare(service);
	}

	@Override
	public void run(StorageNode service) throws ODataException
	{
		chain.run(service);
	}

	@Override
	public ObjectFilterList query(StorageNode service) throws ODataException
	{
		return chain.query(service);
	}

	@Override
	public void close()
	{
		chain.close();
	}

	@Override
	public void reset()
	{
		chain.reset();
	}
}
