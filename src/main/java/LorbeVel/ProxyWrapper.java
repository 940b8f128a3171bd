package LorbeVel;

/**
 * An object that stands in front of the driver's own implementation object (a JDBC wrapper):
 * unwrap and isWrapperFor look through it to the implementation.
 */
public interface ProxyWrapper {
	/** The implementation object this wrapper stands for. */
	Object getImpl();

	/** Whether the implementation object is an instance of the given type. */
	default boolean isProxyFor(Class<?> type) {
		return type.isInstance(getImpl());
	}
}
