package LorbeVel;

/**
 * Stand-in: gives the sign-in of the web request the current thread answers. Scripts run by the
 * driver answer no web request, so there is none and current() gives null.
 */
final class AuthContext {
	private static final ThreadLocal<AuthAttempt> CURRENT = new ThreadLocal<AuthAttempt>();

	private AuthContext() {
	}

	static AuthAttempt current() {
		return CURRENT.get();
	}
}
