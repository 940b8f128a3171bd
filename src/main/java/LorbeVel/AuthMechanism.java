package LorbeVel;

/**
 * A SASL authentication mechanism: builds the initial client response for a user on a host.
 */
abstract class AuthMechanism {

	/** How the response is encoded: -1 sends it as it is, any other value base64-encodes it. */
	protected int encoding = 0;

	public abstract String buildAuthString(String userName, String host, String auth);
}
