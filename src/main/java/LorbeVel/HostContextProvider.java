package LorbeVel;

/**
 * Stand-in: gives the web host the current thread's script is served by. Scripts run by the
 * driver are served by no web host, so current() gives null.
 */
final class HostContextProvider {
	private static final ThreadLocal<HostContext> CURRENT = new ThreadLocal<HostContext>();

	private HostContextProvider() {
	}

	static HostContext current() {
		return CURRENT.get();
	}
}
