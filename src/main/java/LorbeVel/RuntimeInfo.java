package LorbeVel;

/**
 * Stand-in for the runtime of the web host scripts are served in: there is one only while a
 * host request is served on this thread (see RequestInfoHolder); the driver itself runs in none.
 */
final class RuntimeInfo {
	private static final RuntimeInfo HOSTED = new RuntimeInfo();

	private RuntimeInfo() {
	}

	/** The host runtime, or null outside a web host. */
	static RuntimeInfo getInstance() {
		return RequestInfoHolder.current() == null ? null : HOSTED;
	}
}
