package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class BoxAuthenticator implements Authenticator, TokenHandler {

	/**
	 * Stores the access token and expires_in, then saves the session. Both expires_in and, when
	 * writeRefresh is set, refresh_token must be present in the parameters, because toString is
	 * called on them directly.
	 */
	public static void writeTokens(ConfigSession context, OAuthBuilder state, boolean writeRefresh) throws ODataException {
		context.setProperty("OAuthAccessToken", state.getAccessToken());
		context.setProperty("ExpiresIn", state.getParameters().get("expires_in").toString());

		if (writeRefresh)
			context.setProperty("OAuthRefreshToken", state.getParameters().get("refresh_token").toString());

		context.save();
	}

	public OAuthBuilder newTokenRequest(ConfigSession context) throws ODataException {
		OAuthBuilder state = OAuthBuilder.fromSession(context);

		state.setOAuthVersion("2.0");
		state.setGrantType("authorization_code");
		state.setSuccessMessage("Box Authorization Successful!");
		state.setFailureMessage("Box Authorization Failed!");

		return state;
	}

	@Override
	public void configure(ConfigSession context) throws ODataException {
		Parameters properties = context.getRootConfig();

		// Root config values are merged into the session config before any property below is read.
		StringUtils.mergeProperties(context.getConfig(), properties, false);

		OAuthBuilder state = newTokenRequest(context);
		Hashtable oauthProps = state.getParameters();
		Connection2 connection = (Connection2) context.getObject("connection");

		// ADMIN impersonation adds the gcm scope to the token request.
		if (StringUtils.equalsIgnoreCase(context.getProperty("ImpersonateUserMode"), "ADMIN"))
			oauthProps.put("scope", "gcm");

		// Client grant is used when the auth scheme is OAuthClient or the grant type is client.
		boolean useClientGrant = StringUtils.equalsIgnoreCase(connection.getProperty("authscheme"), "OAuthClient") || StringUtils.equalsIgnoreCase(context.getProperty("GrantType"), "client");
		boolean useJwt = StringUtils.toBoolean(context.getProperty("oauth_use_jwt"), false);

		// Only one of the three flows runs. The client grant takes precedence, so oauth_use_jwt is
		// ignored whenever the client grant applies.
		if (useClientGrant) {
			ErrorMessages.checkOAuthCredentials(context, false);

			// The subject type and ID are passed only when they are set.
			String subjectType = StringUtils.ifEmpty((String) context.getObject("SubjectType"), connection.getProperty("SubjectType"));
			if (!StringUtils.isNullOrEmpty(subjectType))
				oauthProps.put("box_subject_type", subjectType);

			String subjectID = StringUtils.ifEmpty((String) context.getObject("SubjectId"), connection.getProperty("SubjectId"));
			if (!StringUtils.isNullOrEmpty(subjectID))
				oauthProps.put("box_subject_id", subjectID);

			state.setInteractive(false);
			state.setGrantType("client");
			OAuthFlows.requestAccessToken(state, context, true);

		} else if (useJwt) {
			state.setUseJwt(true);

			state.setJwtExpiration(30);
			state.setTokenUrl("https://api.box.com/oauth2/token");
			state.setCertStoreType(context.getProperty("jwt_cert_store_type"));
			state.setCertSubject(context.getProperty("jwt_cert_subject"));
			state.setSignAssertion(true);
			state.setJwtIssuer(context.getProperty("client_id"));
			state.setJwtAudience("https://api.box.com/oauth2/token");

			Hashtable claims = new Hashtable();
			Hashtable headers = new Hashtable();
			claims.put("box_sub_type", StringUtils.ifEmpty(context.getProperty("OAuthJWTSubjectType"), ""));
			claims.put("jti", StringUtils.ifEmpty(connection.getProperty("OAuthJWTID"), StringUtils.newGuid()));

			String jwtCredentialsSrc = StringUtils.ifEmpty(context.getProperty("jwt_cert_store"), "");
			// With a JSON credentials source, the client id, secret, private key, passphrase,
			// subject and key id all come from the file. The issuer then becomes the file's
			// clientId, replacing the client_id set above.
			if (StringUtils.toBoolean(context.getProperty("is_jwt_json"), false)) {
				JwtCredentialReader jwtCredentialReader = new JwtCredentialReader(context, jwtCredentialsSrc);

				Hashtable jwtCredentials = jwtCredentialReader.readCredentials();
				state.setClientId((String) jwtCredentials.get("clientId"));
				state.setClientSecret((String) jwtCredentials.get("clientSecret"));
				state.setCertStore((String) jwtCredentials.get("privateKey"));
				state.setCertStorePassword((String) jwtCredentials.get("passphrase"));
				if (StringUtils.isNullOrEmpty(context.getProperty("jwt_subject"))) {
					state.setJwtSubject((String) jwtCredentials.get("enterpriseId"));
				} else {
					// A set jwt_subject overrides the enterpriseId from the credentials.
					state.setJwtSubject(context.getProperty("jwt_subject"));
				}
				state.setJwtIssuer((String) jwtCredentials.get("clientId"));
				headers.put("kid", jwtCredentials.get("publicKeyId"));
			} else {
				state.setCertStore(jwtCredentialsSrc);
				state.setCertStorePassword(context.getProperty("jwt_cert_store_password"));
				state.setJwtSubject(context.getProperty("jwt_subject"));
				state.setJwtIssuer(context.getProperty("client_id"));
				headers.put("kid", StringUtils.ifEmpty(context.getProperty("OAuthJWTPublicKeyId"), ""));				
			}

			state.setJwtClaims(claims);
			state.setJwtHeaders(headers);
			state.setJwtAlgorithm("RS256");

			// This is 0 when OAuthJWTIssuedAt is not set.
			state.setJwtIssuedAt(StringUtils.toLong(connection.getProperty("OAuthJWTIssuedAt"), 0L));
			OAuthFlows.requestAccessToken(state, context, true);
		} else {
			ErrorMessages.checkOAuthCredentials(context, false);

			String authMode = StringUtils.ifEmpty(context.getProperty("authmode"), "WEB").toUpperCase();
			// Any authmode other than APP, including the WEB default, runs grant flow 0.
			if (StringUtils.isNullOrEmpty(authMode) || !authMode.equals("APP")) {
				OAuthFlows.runGrantFlow(state, context, true, 0);
			} else {
				OAuthFlows.runGrantFlow(state, context, true, 1);
			}
		}

		// Only the interactive authorization-code flow stores a refresh token. Client-grant and
		// JWT results write just the access token and its expiry.
		boolean writeRefresh = !useJwt && !useClientGrant;
		BoxAuthenticator.writeTokens(context, state, writeRefresh);
	}

	@Override
	public void onCommand(ConfigSession context) throws ODataException {
		// Not Implemented
	}

	@Override
	public void onMessages(ArrayList<Parameters> list) {

	}

	@Override
	public String getAuthUrl() {
		return null;
	}
}
