package LorbeVel;

public class OAuthTokenHandler implements Authenticator
{
	protected OAuthBuilder client;

	@Override
	public String getAuthUrl()
	{
		return null;
	}

	@Override
	public void configure(ConfigSession session) throws ODataException
	{
		// The client is rebuilt from the session on each call and always uses the refresh grant.
		this.client = OAuthBuilder.fromSession(session);
		this.client.setGrantType("refresh");
		
		// Hook runs before the grant flow, letting subclasses adjust the client.
		onAuthorized(session, this.client);
		try
		{	
			OAuthFlows.runGrantFlow(this.client, session, true, 0);
			// Tokens are saved only when the flow succeeds; failures go to rethrow, which
			// subclasses can override.
			storeTokens(session, client); 
		}
		catch (ODataException e)
		{
			rethrow(e);
		}
	}

	public void onAuthorized(ConfigSession session, OAuthBuilder client) throws ODataException {};
	
	public void rethrow(ODataException e) throws ODataException {
		throw e;
	};
	
	public void storeTokens(ConfigSession session, OAuthBuilder client) throws ODataException
	{	
		session.setProperty("OAuthAccessToken", client.getAccessToken());
		session.setProperty("OAuthRefreshToken", client.getRefreshToken());
		// The expiry is stored as text through string concatenation.
		session.setProperty("ExpiresIn",client.getExpiresIn() + "");
		session.save();
	}
}
