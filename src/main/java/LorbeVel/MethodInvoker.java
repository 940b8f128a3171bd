package LorbeVel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods of an arbitrary target object through reflection. Methods are looked up once by
 * name and parameter types and kept in numbered slots.
 */
public class MethodInvoker {
	private final Object target;
	private final Method[] methods;

	public MethodInvoker(Object target, int slots) {
		this.target = target;
		this.methods = new Method[slots];
	}

	/**
	 * Looks up a public method of the target and keeps it in the given slot.
	 */
	public void registerMethod(int slot, String name, Class<?>[] parameterTypes) throws NoSuchMethodException, SecurityException {
		Method method = target.getClass().getMethod(name, parameterTypes);
		method.setAccessible(true);
		methods[slot] = method;
	}

	/**
	 * Invokes the method of a slot; an exception thrown by the method itself is rethrown unwrapped.
	 */
	public Object invokeMethod(int slot, Object... args) throws Exception {
		Method method = methods[slot];
		if (method == null)
			throw new IllegalStateException("No method registered in slot " + slot + ".");
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			if (cause instanceof Exception)
				throw (Exception) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw ex;
		}
	}
}
