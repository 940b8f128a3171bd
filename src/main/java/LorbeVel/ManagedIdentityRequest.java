package LorbeVel;

/**
 * Gets an access token for the Azure managed identity of the machine the driver runs on, from the
 * Azure instance metadata service, for the resource in the "Resource" parameter (a user-assigned
 * identity is picked by OAuthClientId). The token is saved as OAuthAccessToken, with ExpiresIn.
 */
class ManagedIdentityRequest implements Authenticator {

	/** The token endpoint of the Azure instance metadata service. */
	static final String ENDPOINT = "http://169.254.169.254/metadata/identity/oauth2/token";

	@Override
	public String getAuthUrl() {
		return null;
	}

	@Override
	public void configure(ConfigSession context) throws ConnectorException {
		String url = ENDPOINT + "?api-version=2018-02-01&resource=" + StringUtils.urlEncode(context.getProperty("Resource"));
		String clientId = context.getProperty("OAuthClientId");
		if (!StringUtils.isEmpty(clientId)) {
			url += "&client_id=" + StringUtils.urlEncode(clientId);
		}
		HttpRequest request = new HttpRequest(context.getConfig(), (Logger2) context.getObject("logger"));
		request.setUrl(url);
		request.addHeader("Metadata", "true");
		request.getSensitiveResponseAttributes().add("access_token");
		String body = new FrameDispatcher().sendRequest(new HttpRequestExecutor(request), "GET");

		JsonSource json = new JsonSource();
		json.parse(body);
		if (json.selectPath("/json/access_token")) {
			context.setProperty("OAuthAccessToken", json.getValue());
			if (json.selectPath("/json/expires_in")) {
				context.setProperty("ExpiresIn", json.getValue());
			}
			context.save();
		}
	}
}
