package LorbeVel;

/**
 * AUTHENTICATOR: ACCESSTOKEN
 **/
public class AccessTokenAuthenticator extends OAuthAuthenticator implements Authenticator {
	/**
	 * APPLY CONFIGURATION
	 * <p>
	 * Applies the base configuration using the "AccessToken" parameter.
	 **/
	@Override
	public void configure(ConfigSession session) throws ConnectorException {
		// All work is delegated to the base class, reading the token from the "AccessToken"
		// parameter.
		authorize(session, new AzureOAuthConfig("AccessToken"));
	}
}
