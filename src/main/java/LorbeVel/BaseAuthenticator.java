package LorbeVel;

/**
 * Base of the authenticators that keep the session they are configuring (set by configure) for
 * the steps that follow.
 */
abstract class BaseAuthenticator implements Authenticator {

	/** The session being configured. */
	protected ConfigSession context;
}
