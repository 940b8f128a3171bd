package LorbeVel;

/**
 * Stand-in: gives the request the web host serves on the current thread. Scripts run by the
 * driver are served for no web host, so current() gives null.
 */
final class RequestInfoHolder {
	private static final ThreadLocal<RequestInfo> CURRENT = new ThreadLocal<RequestInfo>();

	private RequestInfoHolder() {
	}

	static RequestInfo current() {
		return CURRENT.get();
	}
}
