package LorbeVel;

/**
 * Stand-in: gives the web request the current thread answers. The driver answers no web
 * request, so getCurrent() gives null.
 */
final class ConnectorRegistry {
	private static final ThreadLocal<ConnectionMapEntry> CURRENT = new ThreadLocal<ConnectionMapEntry>();

	private ConnectorRegistry() {
	}

	static ConnectionMapEntry getCurrent() {
		return CURRENT.get();
	}
}
