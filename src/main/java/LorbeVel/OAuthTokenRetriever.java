package LorbeVel;

/**
 * AUTHENTICATOR: OAUTHTOKENRETRIEVER
 * <p>
 * Uses the Keycloak realm provided to derive authorization/token URLs.
 **/
public class OAuthTokenRetriever implements Authenticator {
	/**
	 * APPLY CONFIGURATION
	 * <p>
	 * Applies configuration using Keycloak realm derived endpoints and handles OIDC flow decisions.
	 * If the endpoints cannot be fetched for the KeycloakRealmURL, falls back to default endpoints under the realm URL.
	 * <p>
	 * If UseOidcFlow = false (default), the 'access_token' is returned.
	 * If UseOidcFlow = true, the 'id_token' is returned.
	 **/
	@Override
	public void configure(ConfigSession session) throws ODataException {
		Connection2 conn = (Connection2)session.getObject("connection");

		// The realm URL is required up front because both the discovered endpoints and the
		// fallback endpoints are built from it.
		String keycloakRealmUrl = conn.getProperty("KeycloakRealmURL");
		if(StringUtils.isBlank(keycloakRealmUrl))
			throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.OAUTH, 0x00050003, "KeycloakRealmURL"));

		// UseOidcFlow is read from the session, not the connection, and defaults to false when
		// unset or unparsable.
		boolean useOidcFlow = StringUtils.toBoolean(session.getProperty("UseOidcFlow"), false);
		conn.log(3, LogCategory.AUTH, "(GetOAuthAccessToken) Using OIDC Flow: " + StringUtils.booleanToString(useOidcFlow));

		String clientId = conn.getProperty("oauthclientid");
		String clientSecret = conn.getProperty("oauthclientsecret");
		String verifier = StringUtils.firstNonEmpty(conn.getProperty("OAuthVerifier"), session.getProperty("verifier"));
		String scope = StringUtils.firstNonEmpty(conn.getProperty("scope"), session.getProperty("scope"));

		// The OIDC flow needs the "openid" scope to get an id_token back, so it is added once;
		// "email" becomes "email openid", and a scope already holding it is left alone.
		if (useOidcFlow) {
			if (StringUtils.isBlank(scope))
				scope = "openid";
			else if (!StringUtils.containsToken(StringUtils.split(scope, " "), "openid", false))
				scope = scope + " openid";
		}

		String authorizationUrl;
		String tokenUrl;

		// Discovery failure is not fatal; any ODataException from the fetch drops to URLs built
		// under the realm.
		OpenIdConfigFetcher fetcher = new OpenIdConfigFetcher(conn, keycloakRealmUrl);
		try {
			PreparedOidcResource options = fetcher.fetch();
			authorizationUrl = options.authorizationUrl;
			tokenUrl = options.tokenUrl;
		} catch (ODataException ex) {
			// If the Keycloak OpenID config fetch fails, fall back to defaulted URLs
			boolean shouldAddSlash = StringUtils.endsWith(keycloakRealmUrl, "/", false) ? false : true;

			authorizationUrl = keycloakRealmUrl + (shouldAddSlash ? "/" : "") + "protocol/openid-connect/auth";
			tokenUrl = keycloakRealmUrl + (shouldAddSlash ? "/" : "") + "protocol/openid-connect/token";
		}

		// Notify the OAuth Builder of the required info (some may already be set)
		OAuthBuilder oauth = OAuthBuilder.create(session);
		oauth.setVersion("2.0");
		oauth.setAuthUrl(authorizationUrl);
		oauth.setTokenUrl(tokenUrl);

		// A callback or refresh token already held by the builder wins over the connection values.
		if(StringUtils.isBlank(oauth.getCallbackUrl()))
			oauth.setCallbackUrl(conn.getProperty("CallbackUrl"));

		// NOTE: If 'refresh_token' is blank, get from runtime connection property
		if(StringUtils.isBlank(oauth.getRefreshToken()))
			oauth.setRefreshToken(StringUtils.firstNonEmpty(session.getProperty("oauthrefreshtoken"),
				conn.getProperty("oauthrefreshtoken")));

		oauth.setClientId(clientId);
		oauth.setClientSecret(clientSecret);
		oauth.setVerifier(verifier);
		oauth.apply(ConfigLoader.createRequest(conn));

		// Only add scopes, if they've been specified
		if(!StringUtils.isBlank(scope))
			oauth.getExtraParams().put("scope", scope);

		// Any authmode other than "APP" (case-insensitive) runs the grant flow in mode 0.
		String authMode = StringUtils.firstNonEmpty(session.getProperty("authmode"), "WEB").toUpperCase();

		OAuthFlows.runGrantFlow(oauth, session, true, "APP".equals(authMode) ? 1 : 0);

		String accessToken = oauth.getAccessToken();
		String idToken = null;

		if (useOidcFlow && oauth.getExtraParams() != null)
			idToken = (String) oauth.getExtraParams().get("id_token");

		// The access token is always required, even in OIDC mode where the id_token is what gets
		// stored.
		if ((useOidcFlow && StringUtils.isBlank(idToken)) || StringUtils.isBlank(accessToken))
			throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.OAUTH, 0x00030004, "Failed to retrieve token."));

		// In OIDC mode the id_token is stored under "OAuthAccessToken", so later readers of that
		// property receive the id_token.
		session.setProperty("OAuthAccessToken", (useOidcFlow) ? idToken : accessToken);
		session.setProperty("OAuthRefreshToken", oauth.getRefreshToken());
		session.setProperty("ExpiresIn", oauth.getExpiresIn() + "");
		session.save();
	}

	@Override
	public String getAuthUrl() {
		// This authenticator exposes no authorization URL of its own; the builder receives it
		// during configure.
		return "";
	}
}
