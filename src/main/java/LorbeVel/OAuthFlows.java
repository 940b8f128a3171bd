/*
 * Runs the client side of OAuth 1.0 and 2.0 logins. It copies settings from an OAuthBuilder into
 * an OAuthRequest, builds signed authorization URLs, exchanges verifiers and credentials for
 * access tokens, and signs or authorizes later service calls. runGrantFlow picks a flow from the
 * auth type and grant type. The browser flow builds a URL with buildSignedUrl, opens a browser and
 * waits on a local callback listener for the verifier, which requestAccessToken then exchanges for
 * a token. In buildSignedUrl and requestAccessToken the merge flag decides where results go: with
 * merge true they stay on the builder, otherwise they are written as ConfigSession properties and
 * saved.
 */
package LorbeVel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds only static methods and no fields; every call works on the builder and session passed to
 * it, and the builder is mutable state that one step sets (verifier, URL, state) and a later step
 * reads.
 */
public class OAuthFlows {

    /**
     * Builds the authorization URL that the user opens in a browser. For 1.0 it also sets the
     * request token secret and records tokens and response parameters. For 2.0 it sets the grant
     * type and, with PKCE, a challenge derived from the code verifier, generating that verifier
     * first when the builder has none. With merge false and a session present, the URL and
     * parameters are stored in the session and saved. awaitBrowserCallback calls it with merge
     * true.
     */
    public static String buildSignedUrl(OAuthBuilder param, ConfigSession session, boolean merge) throws ODataException {

        OAuthRequest request;
        // The request is bound to the builder's HTTP request when one is attached, else it is
        // built from the session; requestAccessToken and runPasswordGrant make the same choice.
        if (param.getHttpRequest() != null) {
            request = new OAuthRequest(param.getHttpRequest());
        } else {
            request = new OAuthRequest(session);
        }

        // Stays true only while setRequestTokenSecret runs, so the finally block can tell a
        // failure in that step from success.
        boolean response_param = false;

        // An empty or missing version counts as 1.0; any value other than 1.0 or 2.0 skips both
        // version branches, and only the common settings reach buildUrl.
        String version = StringUtils.defaultIfEmpty(param.getVersion(), "1.0");

        request.setVersion(version);

        // Set the endpoint
        if (!StringUtils.isEmpty(param.getAuthorizeUrl())) {
            // A configured authorize URL takes precedence over the general URL, and in that case
            // no hosted-server state handling runs.
            request.setEndpoint(param.getAuthorizeUrl());
        } else {
            if ("https://oauth.provider.example/oauth/".equals(param.getUrl())) {
                // For the hosted endpoint the real callback travels in the state parameter;
                // applyHostedStateRedirect validates it and may rewrite the builder's URL, which
                // is why the endpoint is read from the builder only after this call.
                applyHostedStateRedirect(param);
            }
            request.setEndpoint(param.getUrl());
        }

        request.setClientId(param.getClientId());
        request.setClientSecret(param.getClientSecret());
        request.setAuthMode(param.getAuthMode());
        request.setRedirectFlag(param.isRedirectFlag());
        request.setAllowFlag(param.isAllowFlag());
        request.setScope(param.getScope());
        request.setRedirectUri(param.getRedirectUri());
        request.setScope(!StringUtils.isEmpty(param.getAccessKey()) ? param.getAccessKey() : "");
        request.setSignatureOptions(param.getSignatureOptions());
        request.setExtraOptions(param.getExtraOptions());

        // Certificate, firewall, proxy and recording settings are copied the same way in each
        // method here that builds an OAuthRequest.
        applyProxySettings(request, param);

        // Only the 1.0 branch sets a signing method and a request token secret.
        if (version.equals("1.0")) {
            request.setSignMethod(param.getSignatureMethod());

            copyExtraParams(param, request);

            try {

                response_param = true;

                // If this throws, response_param is still true when finally runs, which makes the
                // non-merge path flag the session with ERROR.
                request.setRequestTokenSecret(param.getSecret());

                response_param = false;

                // Tokens go into the session only in non-merge mode; the builder receives them in
                // both modes.
                if (!merge && session != null) {
                    session.setProperty("token", request.getToken());

                    session.setProperty("token_secret", request.getTokenSecret());
                }

                param.setToken(request.getToken());
                param.setTokenSecret(request.getTokenSecret());
            } finally {
                // Runs even when the secret step fails, so whatever request token and secret were
                // obtained are still copied back to the builder.
                param.setRequestToken(request.getRequestToken());
                param.setRequestTokenSecret(request.getRequestTokenSecret());

                if (session != null) {
                    // Save the parameters so they can be used later on.
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    for (int i = 0; i < request.count(); i++) {
                        String name = request.getName(i).toLowerCase();
                        // Names are compared lowercased, so OAUTH_TOKEN is skipped as well; the
                        // token values are stored under their own keys above.
                        if (name.equals("oauth_token") || name.equals("oauth_token_secret")) {
                            continue;
                        }

                        // With merge the remaining pairs are gathered into a fresh table that
                        // replaces the builder's response parameters; without merge each one is
                        // written to the session under a param: prefix, so a pair named scope
                        // becomes the property param:scope.
                        if (merge) {
                            params.put("param:" + request.getName(i), request.getValue(i));
                        } else {
                            session.setProperty("param:" + request.getName(i), request.getValue(i));
                        }
                    }

                    if (merge) {
                        param.setResponseParams(params);
                    } else {
                        // Flag the failed request
                        if (response_param) {
                            session.setPropertyValue("ERROR", "");
                        }
                    }
                }
            }
        } else if (version.equals("2.0")) {

            // An unset grant type is sent as an empty string rather than null.
            request.setGrantType(StringUtils.defaultIfEmpty(param.getGrantType(), ""));

            copyExtraParams(param, request);

            if (param.isPkceEnabled()) {

                // A verifier is generated only when the builder has none, so one set earlier is
                // reused and the challenge below matches it. This path reads session properties,
                // so it needs a non-null session.
                if (StringUtils.isEmpty(param.getCodeVerifier())) {
                    String testFile = StringUtils.defaultIfEmpty(session.getProperty("__httptestfile"),
                            session.getProperty("__genhttptestfile"));
                    String testFileCache = "";
                    if (param.getHttpRequest() != null) {
                        testFileCache = param.getHttpRequest().getTestFile();
                    }
                    // createVerifier is told whether a test file is configured, either as a
                    // session property or on the builder's HTTP request.
                    param.setCodeVerifier(
                            PkceUtils.createVerifier(!StringUtils.isEmpty(testFile) || !StringUtils.isEmpty(testFileCache)));
                }

                // Method and challenge are both derived from the builder, which by this point
                // holds a verifier.
                request.setChallengeMethod(PkceUtils.getChallengeMethod(param));

                request.setChallenge(PkceUtils.getChallenge(param));
            }
        }
        // Both versions end here; buildUrl combines the request settings with the builder's
        // authorization URL and parameters into the final URL string.
        String url = request.buildUrl(param, param.getAuthorizationUrl(), param.getParams());

        // In non-merge mode the URL is saved with the session together with everything set above;
        // merge callers get it only as the return value.
        if (!merge && session != null) {
            session.setProperty("url", url);
            session.save();
        }

        return url;
    }

    /**
     * Exchanges a verifier, code, refresh token, password or assertion for an access token at the
     * builder's token URL. Code-flow requests use the one-argument requestToken; otherwise
     * version-specific settings and the auth mode shape the call. The token and secret land on the
     * builder and, in non-merge mode with a session, in session properties. storeTokenResponse
     * then copies the rest of the response in a finally block so partial results survive a
     * failure, and the session is saved only after success.
     */
    public static void requestAccessToken(OAuthBuilder param, ConfigSession session, boolean merge) throws ODataException {

        OAuthRequest request;
        if (param.getHttpRequest() != null) {
            request = new OAuthRequest(param.getHttpRequest());
        } else {
            request = new OAuthRequest(session);
        }
        boolean response_param = false;

        String version = StringUtils.defaultIfEmpty(param.getVersion(), "1.0");

        request.setVersion(version);

        // The code-flow flag is passed to the request and also picks which requestToken overload
        // is used below.
        request.setCodeFlow(param.isCodeFlow());

        request.setEndpoint(param.getUrl());
        request.setClientId(param.getClientId());
        request.setClientSecret(param.getClientSecret());
        request.setAccessTokenUrl(param.getAccessTokenUrl());
        request.setRequestTokenUrl(param.getRequestTokenUrl());
        request.setScope(param.getScope());
        request.setAuthMode(param.getAuthMode());
        request.setRedirectFlag(param.isRedirectFlag());
        request.setAllowFlag(param.isAllowFlag());

        // Token expiry and timeout are set for every version and for both the code flow and the
        // direct call.
        request.setTokenExpiry(param.getTokenExpiry());

        request.setTimeout(param.getTimeout());

        applyProxySettings(request, param);

        // Version-specific credentials are set only outside the code flow; a code-flow request
        // carries just the common settings.
        if (!param.isCodeFlow()) {

            if (version.equals("1.0")) {
                request.setOwnerName(param.getOwnerName());
                request.setPassword(param.getPassword());
                request.setSignMethod(param.getSignatureMethod());
            } else if (version.equals("2.0")) {
                request.setUseBasicAuth(param.isUseBasicAuth());
                request.setCodeMode(param.isCodeMode());
                // A JWT assertion is built whenever code mode or basic auth is on.
                if (param.isCodeMode() || param.isUseBasicAuth()) {
                    request.setAssertion(JwtAssertion.buildAssertion(param));
                }
                // Grant type and refresh token are sent only when basic auth is off, and the PKCE
                // verifier only when PKCE is also enabled; it has to be the verifier whose
                // challenge buildSignedUrl sent.
                if (!param.isUseBasicAuth()) {
                    request.setGrantType(StringUtils.defaultIfEmpty(param.getGrantType(), ""));
                    request.setRefreshToken(param.getRefreshToken());
                    if (param.isPkceEnabled()) {
                        request.setCodeVerifier(param.getCodeVerifier());
                    }
                }
            }
        }

        copyExtraParams(param, request);

        // A non-empty body is sent form-encoded; an empty or null body leaves both body and
        // content type unset.
        String body = param.getBody();
        if (!StringUtils.isEmpty(body)) {
            request.setBody(body);
            request.setContentType("application/x-www-form-urlencoded");
        }

        try {
            // Set before the token call and cleared only after it returns, so storeTokenResponse
            // flags the session with ERROR when the call throws.
            response_param = true;

            // The code flow posts to the token URL with the settings made so far; the other branch
            // first adds auth header, redirect URI, scope and extra options.
            if (param.isCodeFlow()) {
                request.requestToken(param.getTokenUrl());
            } else {
                // The auth mode is one string, so at most one of these flags changes:
                // "useBasicAuthToGetToken" turns basic auth on, "shouldEncryptSecret" turns
                // encryption on, "notIncludeCredentials" (compared ignoring case) drops
                // credentials, and any other value keeps the defaults of no encryption, no basic
                // auth and credentials included.
                String authMode = param.getAuthMode();
                boolean shouldEncryptSecret = false;
                boolean useBasicAuthToGetToken = false;
                boolean includeCredentials = true;

                if (!StringUtils.isEmpty(authMode)) {
                    if (authMode.equals("shouldEncryptSecret")) {
                        shouldEncryptSecret = true;
                    }
                    if (authMode.equals("useBasicAuthToGetToken")) {
                        useBasicAuthToGetToken = true;
                    }
                    if (authMode.equals("sendAuthViaPostData")) {
                        useBasicAuthToGetToken = false;
                    }
                    if (StringUtils.matchesIgnoreCase(authMode, "notIncludeCredentials")) {
                        includeCredentials = false;
                    }
                }
                request.setAuthHeader(param.getAuthHeader());
                request.setRedirectUri(param.getRedirectUri());
                request.setScope(!StringUtils.isEmpty(param.getAccessKey()) ? param.getAccessKey() : "");
                request.setSignatureOptions(param.getSignatureOptions());
                request.setExtraOptions(param.getExtraOptions());

                // The verifier, nonce, timestamp, realm and additional parameters all come from
                // the builder; this is where a verifier obtained by awaitBrowserCallback or
                // decoded by extractSamlResponse is used.
                request.requestToken(param.getTokenUrl(), param.getVerifier(), param.getNonce(), shouldEncryptSecret,
                        useBasicAuthToGetToken, includeCredentials, param.getTimestamp(), param.getAdditionalParams(),
                        param.getRealm());
            }
            response_param = false;

            // Reached only when the token call returned; the builder gets the token in both modes.
            param.setToken(request.getToken());
            param.setTokenSecret(request.getTokenSecret());

            if (!merge && session != null) {
                session.setProperty("token", request.getToken());
                session.setProperty("token_secret", request.getTokenSecret());
            }
        } finally {

            // Runs on success and failure alike; response_param tells it whether the token call
            // finished.
            storeTokenResponse(param, session, request, merge, response_param);
        }

        // The save is skipped when the token call throws, since the exception leaves the method
        // after the finally block.
        if (!merge && session != null) {
            session.save();
        }
    }

    /**
     * Copies the token response from the request into the builder and, in non-merge mode, into the
     * session. Each pair is checked in order: expires_in is parsed into the builder's expiry, so
     * "3600" gives 3600 and "soon" gives -1; refresh_token replaces the builder's refresh token;
     * both then continue to the generic handling below. Null values are stored as empty strings.
     */
    private static void storeTokenResponse(OAuthBuilder param, ConfigSession session, OAuthRequest request, boolean merge,
            boolean response_param) throws ODataException {

        param.setRequestToken(request.getRequestToken());
        param.setRequestTokenSecret(request.getRequestTokenSecret());

        for (int i = 0; i < request.count(); i++) {
            String name = request.getName(i).toLowerCase();

            if (name.equals("expires_in")) {
                param.setExpiresIn(StringUtils.parseInt(request.getValue(i), -1));
            } else if (name.equals("refresh_token")) {
                param.setRefreshToken(request.getValue(i));
            }

            // oauth_token, oauth_token_secret and access_token, compared lowercased, are kept out
            // of the response and additional parameters.
            if (name.equals("oauth_token") || name.equals("oauth_token_secret")) {
                continue;
            }

            if (name.equals("access_token")) {
                continue;
            }
            param.getResponseParams().put(request.getName(i), StringUtils.defaultIfEmpty(request.getValue(i), ""));

            // With merge or without a session each pair is also added to the builder's additional
            // parameters, which copyExtraParams passes to later requests built from this builder;
            // otherwise it becomes a param:-prefixed session property.
            if (merge || session == null) {
                param.getAdditionalParams().put(request.getName(i),
                        StringUtils.defaultIfEmpty(request.getValue(i), ""));
            } else {
                session.setProperty("param:" + request.getName(i), StringUtils.defaultIfEmpty(request.getValue(i), ""));
            }
        }

        // The session is flagged only in non-merge mode, matching the session writes above.
        if (response_param && !merge && session != null) {
            // Flag the failed request
            session.setPropertyValue("ERROR", "");
        }
    }

    /**
     * Builds a one-off request from the builder's signing configuration and returns
     * request.signUrl for the given HTTP method and body; getAuthorization returns this string as
     * the OAuth 1.0 header. The endpoint is the builder's current URL, which getAuthorization
     * swaps in temporarily. The body argument is what gets signed, while the builder's body is
     * attached to the request separately.
     */
    public static String signRequest(OAuthBuilder param, String method, String body) throws ODataException {

        OAuthRequest request = new OAuthRequest(param.getSigningConfig());

        request.setClientId(param.getClientId());
        request.setClientSecret(param.getClientSecret());
        request.setSignMethod(param.getSignatureMethod());
        request.setEndpoint(param.getUrl());
        request.setContentType(param.getContentType());
        request.setVersion(param.getVersion());
        request.setAuthMode(param.getAuthMode());
        request.setRedirectFlag(param.isRedirectFlag());
        request.setAllowFlag(param.isAllowFlag());
        request.setSignatureKey(param.getSignatureKey());
        request.setRedirectUri(param.getRedirectUri());
        request.setSignatureOptions(param.getSignatureOptions());
        request.setScope(request.getClientIdValue());
        request.setExtraOptions(request.getClientSecretValue());
        applyProxySettings(request, param);

        try {
            // A failure while setting the builder's body is rethrown through
            // ExceptionWrapper.wrap.
            request.setBody(param.getBody());
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e);
        }

        request.setOwnerName(param.getOwnerName());
        request.setPassword(param.getPassword());

        request.setSecondaryToken(param.getSecondaryToken());

        return request.signUrl(method, body);
    }

    /**
     * The Authorization header of a request to the service at url: for OAuth 1.0 (also when no version
     * is set) the signed "OAuth ..." header, otherwise the access token after its token type ("Bearer"
     * when none was given).
     */
    public static String getAuthorization(OAuthBuilder param, String method, String url) throws ODataException {
        if ("1.0".equals(StringUtils.defaultIfEmpty(param.getVersion(), "1.0"))) {
            String endpoint = param.getUrl();
            // The service URL replaces the builder's URL only for the signing call; finally
            // restores the previous URL even when signing throws, so the builder's endpoint is
            // unchanged afterwards.
            param.setUrl(url);
            try {
                return signRequest(param, method, null);
            } finally {
                param.setUrl(endpoint);
            }
        }
        // A secondary token, when set, is used instead of the access token; with no auth header
        // and access token abc the result is "Bearer abc".
        String token = StringUtils.defaultIfEmpty(param.getSecondaryToken(), param.getAccessToken());
        return StringUtils.defaultIfEmpty(param.getAuthHeader(), "Bearer") + " " + token;
    }

    /**
     * Dispatches by auth type in this order: 4 runs the redirect flow, then 3 or a grant type of
     * password in any case runs the password grant, then 1 runs the browser authorization flow,
     * and anything else requests the token directly. Because the password test comes first, type 1
     * with grant type Password runs the password grant. The grant type is read only when the type
     * is neither 4 nor 3.
     */
    public static void runGrantFlow(OAuthBuilder param, ConfigSession session, boolean merge, int authType)
            throws ODataException {
        if (authType == 4) {
            runRedirectFlow(param, session, merge);
        } else if (authType == 3
                || param.getGrantType().toLowerCase().equals("password")) {
            runPasswordGrant(param, session, merge);
        } else if (authType == 1) {
            runAuthorizationFlow(param, session, merge);
        } else {
            runDirectTokenFlow(param, session, merge);
        }
    }

    /**
     * Copies user-facing connection properties such as OAuthClientId into the lower-case parameter
     * names the OAuth code reads, such as client_id. grant_type is set from ResponseType first and
     * then from GrantType, so GrantType is the one applied last.
     */
    public static void populateOAuthParams(Parameters connector) throws ODataException {
        StringUtils.setParam(connector, "token", connector.get("OAuthAccessToken"));
        StringUtils.setParam(connector, "token_secret", connector.get("OAuthAccessTokenSecret"));
        StringUtils.setParam(connector, "authorize_url", connector.get("OAuthAuthorizationUrl"));
        StringUtils.setParam(connector, "access_token_url", connector.get("OAuthAccessTokenUrl"));
        StringUtils.setParam(connector, "callback_url", connector.get("CallbackUrl"));
        StringUtils.setParam(connector, "include_callback_url", connector.get("IncludeCallbackURL"));
        StringUtils.setParam(connector, "client_id", connector.get("OAuthClientId"));
        StringUtils.setParam(connector, "client_secret", connector.get("OAuthClientSecret"));
        StringUtils.setParam(connector, "grant_type", connector.get("ResponseType"));
        StringUtils.setParam(connector, "grant_type", connector.get("GrantType"));
        StringUtils.setParam(connector, "other_options", connector.get("OtherOptions"));
        StringUtils.setParam(connector, "post_data", connector.get("PostData"));
        StringUtils.setParam(connector, "refresh_token", connector.get("OAuthRefreshToken"));
        StringUtils.setParam(connector, "request_token_url", connector.get("OAuthRequestTokenUrl"));
        StringUtils.setParam(connector, "sign_method", connector.get("SignMethod"));
        StringUtils.setParam(connector, "version", connector.get("OAuthVersion"));

        // Each OAuthParam:-prefixed property is copied under param: with its suffix; the prefix is
        // 11 characters long, so OAuthParam:audience becomes param:audience.
        for (String arg : connector.list("OAuthParam:*")) {
            StringUtils.setParam(connector, "param:" + arg.substring(11), connector.get(arg));
        }
    }

    /**
     * Turns on JWT settings when either use-JWT flag parses as true or a JWT certificate or
     * encryption key is set, then copies the OAuthJWT* properties into jwt_* parameters. It
     * returns whether JWT was enabled and sets nothing when it was not. The signature algorithm
     * defaults to RS256.
     */
    public static boolean applyJwtSettings(Parameters connector) throws ODataException {
        boolean isJwt = StringUtils.parseBoolean(connector.get("oauthusejwt"), false)
                || !StringUtils.isEmpty(connector.get("OAuthJWTCert"))
                || !StringUtils.isEmpty(connector.get("OAuthJWTEncryptionKey"))
                || StringUtils.parseBoolean(connector.get("oauth_use_jwt"), false);

        if (isJwt) {
            StringUtils.setParam(connector, "oauth_use_jwt", "true");
            StringUtils.setParam(connector, "oauth_use_jwt_cert_store", "true");
            StringUtils.setParam(connector, "jwt_audience", connector.get("OAuthJWTAudience"));
            StringUtils.setParam(connector, "jwt_issuer", connector.get("OAuthJWTIssuer"));
            StringUtils.setParam(connector, "jwt_subject", connector.get("OAuthJWTSubject"));
            StringUtils.setParam(connector, "jwt_validity_time", connector.get("OAuthJWTValidityTime"));
            StringUtils.setParam(connector, "jwt_signature_algorithm",
                    StringUtils.defaultIfEmpty(connector.get("OAuthJWTEncryption"), "RS256"));
            StringUtils.setParam(connector, "jwt_signature_key", connector.get("OAuthJWTEncryptionKey"));
            StringUtils.setParam(connector, "jwt_cert_subject", connector.get("OAuthJWTCertSubject"));
            StringUtils.setParam(connector, "jwt_cert_store", connector.get("OAuthJWTCert"));
            StringUtils.setParam(connector, "jwt_cert_store_type", connector.get("OAuthJWTCertType"));
            StringUtils.setParam(connector, "jwt_cert_store_password", connector.get("OAuthJWTCertPassword"));
            // OAuthJWTHeaders is a comma list of name=value pairs stored by index, so
            // "kid=1,typ=JWT" puts kid and 1 at index 0 and typ and JWT at index 1 of the two
            // parallel lists.
            if (!StringUtils.isEmpty(connector.get("OAuthJWTHeaders"))) {
                String[] headers = StringUtils.split(connector.get("OAuthJWTHeaders"), ",");
                for (int j = 0; j < headers.length; j++) {
                    String[] header = StringUtils.split(headers[j], "=");
                    connector.setValueAt("jwt_extraHeaderParams", header[0], j);
                    connector.setValueAt("jwt_extraHeaderParamsValue", header[1], j);
                }
            }
            // Scope is copied into jwt_scope only in the JWT case.
            StringUtils.setParam(connector, "jwt_scope", connector.get("Scope"));
        }
        return isJwt;
    }

    /**
     * Copies the client certificate path, firewall and proxy settings and the record-to-file
     * setting onto the request as named properties; each method here that builds an OAuthRequest
     * calls it before sending.
     */
    private static void applyProxySettings(OAuthRequest request, OAuthBuilder param) throws ODataException {
        request.setProperty("SSLCert", param.getClientCertPath());
        request.setProperty("firewall_server", param.getFirewallServer());
        request.setProperty("firewall_type", param.getFirewallType());
        request.setProperty("firewall_user", param.getFirewallUser());
        request.setProperty("firewall_password", param.getFirewallPassword());
        request.setProperty("firewall_port", param.getFirewallPort());
        request.setProperty("proxy_auto", param.getProxyAuto());
        request.setProperty("proxy_authscheme", param.getProxyAuthScheme());
        request.setProperty("proxy_ssltype", param.getProxySslType());
        request.setProperty("proxy_server", param.getProxyServer());
        request.setProperty("proxy_user", param.getProxyUser());
        request.setProperty("proxy_password", param.getProxyPassword());
        request.setProperty("proxy_port", param.getProxyPort());
        request.setProperty("recordtofile", param.getRecordToFile());
    }

    /**
     * Always throws, with code 196612. Null fields count as empty. Code invalid_grant, description
     * expired and URI u give "... invalid_grant: expired (more details at u)"; with only a
     * description the colon is left out. When all three are empty the exception's description is
     * appended instead, and with no exception the fixed message stands alone. The raw error values
     * are attached as details.
     */
    public static void throwOAuthError(Exception ex, HttpRequestExecutor oauthConnector, String errorCode,
            String errorDescription, String errorUri) throws ODataException {
        String errorMessage = "Failed to retrieve OAuth token information.";
        String description = "";
        String errorCodeStr = StringUtils.defaultIfEmpty(errorCode, "");
        String errorDescriptionStr = StringUtils.defaultIfEmpty(errorDescription, "");
        String errorUriStr = StringUtils.defaultIfEmpty(errorUri, "");

        if (!errorCodeStr.equals("")) {
            description += errorCodeStr;
        }

        if (!errorDescriptionStr.equals("")) {
            if (!errorCodeStr.equals("")) {
                description += ": ";
            }
            description += errorDescriptionStr;
        }

        if (!errorUriStr.equals("")) {
            description += " (more details at " + errorUriStr + ")";
        }

        if (!StringUtils.isEmpty(description)) {
            errorMessage += " " + description;
        } else if (ex != null) {
            errorMessage += " " + StringUtils.describe(ex);
        }

        throw ExceptionWrapper
                .wrap(ErrorFactory.builder(errorMessage).setCode(196612).addDetail("oauth.error", errorCode)
                        .addDetail("oauth.error.description", errorDescription).addDetail("oauth.error.uri", errorUri)
                        .build());
    }

    /**
     * Used when the auth type is none of 1, 3 or 4 and the grant type is not password: no browser
     * step, just a token request with whatever verifier the builder already holds.
     */
    private static void runDirectTokenFlow(OAuthBuilder builder, ConfigSession session, boolean merge)
            throws ODataException {
        // Decode a verifier that came through the hosted OAuth server before using it.
        extractSamlResponse(builder);
        requestAccessToken(builder, session, merge);
    }

    /**
     * Obtains a verifier from the browser when the builder has none, otherwise decodes the one
     * given, then writes builder state to the session and requests the token. A false result from
     * awaitBrowserCallback turns the builder's stored error code, description and URI into an
     * exception through throwOAuthError.
     */
    private static void runAuthorizationFlow(OAuthBuilder param, ConfigSession session, boolean merge)
            throws ODataException {

        boolean result = true;

        if (StringUtils.isEmpty(param.getVerifier())) {
            result = awaitBrowserCallback(param, session);
        } else {
            extractSamlResponse(param);
        }

        if (result) {

            param.persistSession(session);

            // For saml_1, if there is no scope in the additional params, add it from scope
            if (!param.getAdditionalParams().containsKey("scope") && !StringUtils.isEmpty(param.getScopeValue())
                    && StringUtils.matchesIgnoreCase(param.getGrantType(), "saml_1")) {
                param.getAdditionalParams().put("scope", param.getScopeValue());
            }

            // The callback, when set, is told of the authorization grant before any token request
            // is made.
            if (param.getCallback() != null) {
                param.getCallback().log(param, GrantType.AUTHORIZATION_GRANT);
            }

            // For 2.0 with the implicit or unknown grant type no token request is made; every
            // other case, including every 1.0 flow, exchanges the verifier.
            if (!(param.getVersion().equals("2.0") && (StringUtils.matchesIgnoreCase(param.getGrantType(), "implicit")
                    || StringUtils.matchesIgnoreCase(param.getGrantType(), "unknown")))) {

                requestAccessToken(param, session, merge);
            }
        } else {
            throwOAuthError(null, null, param.getErrorCode(), param.getErrorDescription(), param.getErrorUri());
        }
    }

    /**
     * Gets a verifier interactively: starts a local listener, builds the authorization URL with
     * buildSignedUrl in merge mode, opens it in a browser and polls until the listener stops
     * running or the builder's timeout passes. With an HTTP test file configured it reads the
     * verifier through TokenFetcher instead and returns true at once. Otherwise it returns the
     * listener's finished state. Listener cleanup runs on every exit, and a configured generated
     * test file records the URL, verifier and callback address afterwards.
     */
    public static boolean awaitBrowserCallback(OAuthBuilder param, ConfigSession session) throws ODataException {
        boolean success = true;

        String url = "";

        String response;

        // Fails early on a Unix host without a desktop, before any listener is started.
        checkHeadlessEnvironment();

        boolean isHostedOAuth = StringUtils.parseBoolean(session.getProperty("IsCDataOAuth"), false);

        Connection2 connection = (Connection2) session.getObject("Connection");
        OAuthCallbackHandler handler = new OAuthCallbackHandler(param);

        // Session-supplied success and failure pages are unescaped and used as given; otherwise
        // built-in pages are generated, and the failure page is handed to the handler as its
        // redirect body.
        if (!StringUtils.isEmpty(session.getProperty("OEMOAuthSuccess"))) {
            handler.setResponseBody(StringUtils.unescape(session.getProperty("OEMOAuthSuccess")));
        } else {
            handler.setResponseBody(
                    buildStatusPage(param.getSuccessMessage(), isHostedOAuth, "You may now close this window.", true));
        }
        if (!StringUtils.isEmpty(session.getProperty("OEMOAuthFailure"))) {
            handler.setRedirectBody(StringUtils.unescape(session.getProperty("OEMOAuthFailure")));
        } else {
            handler.setRedirectBody(buildStatusPage(param.getFailureMessage(), isHostedOAuth,
                    "Please check your user and connection details and try again."
                            + "<br>If issues persist, please contact support@provider.example."
                            + "<br><br>You may now close this window.",
                    false));
        }

        try {
            // Hosted OAuth server
            boolean useHostedServer = false;

            url = param.getUrl();

            // With no callback URL the listener binds its own port and the callback becomes a
            // loopback URL on that port with a trailing slash.
            if (StringUtils.isEmpty(url)) {
                // The listener is started only once and never while an HTTP test file replays
                // traffic; the connection is then configured with the listener's host, port, SSL
                // mode and cancel error.
                if (!handler.isListening()
                        && StringUtils.isEmpty(session.getProperty("__httptestfile"))) {
                    handler.startListening();
                    connection.configureListener(handler.getHost(), handler.getPort(), handler.getSslStartMode(),
                            handler.getCanceledError());
                }
                url = "http://127.0.0.1:" + handler.getPort() + "/";
            } else {

                // Handle the hosted OAuth server
                if (url.equals("https://oauth.provider.example/oauth/")) {
                    useHostedServer = true;
                    url = decodeState((String) param.getAdditionalParams().get("state"));
                    if (StringUtils.isEmpty(url) ? true
                            : !url.toLowerCase().startsWith("http://localhost")
                                    && !url.toLowerCase().startsWith("http://127.0.0.1")) {
                        throw ErrorFactory.illegalArgument(
                                "Invalid URL. When using oauth.provider.example, the state parameter must be specified as the actual callback and must be a localhost address.");
                    }
                }

                // Handle HTTPS requests
                if (url.startsWith("https://")) {
                    // An https callback switches the listener to SSL start mode 1 before the host
                    // and port are configured.
                    handler.setSslStartMode(1);
                    handler.sendBootstrapMessage();
                }

                // Split the callback URL into host, port and path
                int protindex = url.indexOf("://");
                int portindex = url.indexOf(":", protindex == -1 ? 0 : protindex + 3);
                int pathindex = url.indexOf("/", protindex == -1 ? 0 : protindex + 3);

                String hostname;

                // A URL without a scheme separator is rejected; without a port the host runs to
                // the first path slash or to the end of the string.
                if (protindex == -1) {
                    throw ErrorFactory.illegalArgument("Invalid CallbackURL '{0}'. Protocol scheme must be specified.", url);
                } else if (portindex == -1) {
                    if (pathindex == -1) {
                        hostname = url.substring(protindex + 3);
                    } else {
                        hostname = url.substring(protindex + 3, pathindex);
                    }
                } else {
                    hostname = url.substring(protindex + 3, portindex);
                }

                handler.setHost(hostname);

                if (portindex != -1) {
                    // Port text that does not parse yields 0, which keeps the handler's own port.
                    int port = StringUtils.parseInt(
                            url.substring(portindex + 1, pathindex == -1 ? url.length() : pathindex), 0);

                    if (port != 0) {
                        handler.setLocalPort(port);
                    }

                    if (!handler.isListening()
                            && StringUtils.isEmpty(session.getProperty("__httptestfile"))) {
                        handler.startListening();
                        connection.configureListener(handler.getHost(), handler.getPort(), handler.getSslStartMode(),
                                handler.getCanceledError());
                    }
                } else {
                    if (!handler.isListening()
                            && StringUtils.isEmpty(session.getProperty("__httptestfile"))) {
                        handler.startListening();
                        connection.configureListener(handler.getHost(), handler.getPort(), handler.getSslStartMode(),
                                handler.getCanceledError());
                    }

                    if (pathindex == -1) {
                        url += (":" + handler.getPort() + "/");
                    } else {
                        String domain = url.substring(0, pathindex);
                        String path = url.substring(pathindex);

                        url = domain + ":" + handler.getPort() + path;
                    }
                }
            }

            Logger4 logger = (Logger4) session.getObject("logger");
            if (logger != null) {
                logger.log(3, LogCategory.OAUTH, "[OAuth] Listening on: {0}:{1}", handler.getHost(),
                        handler.getPort() + "");
            }

            // In hosted mode the builder keeps the hosted endpoint, so buildSignedUrl runs
            // applyHostedStateRedirect on it; otherwise the callback URL worked out above replaces
            // the builder's URL.
            if (!useHostedServer) {
                param.setUrl(url);
            }
            // merge true keeps buildSignedUrl from writing the URL, tokens and parameters into the
            // session; its results stay on the builder.
            response = OAuthFlows.buildSignedUrl(param, session, true);

            // Test-file replay: the verifier is read from recorded traffic for this URL and
            // callback address, and the method returns true without waiting, opening a browser or
            // writing a generated test file.
            if ((param.getHttpRequest() != null && !StringUtils.isEmpty(param.getHttpRequest().getTestFile()))
                    || !StringUtils.isEmpty(session.getProperty("__httptestfile"))) {
                try {
                    HttpRequest httpRequest = param.getHttpRequest();
                    if (httpRequest == null) {
                        httpRequest = new HttpRequest(session.getConfig(), (Logger2) session.getObject("logger"));
                    }
                    httpRequest.setLogger(logger);
                    // Read the code from the test file value
                    String verifier = TokenFetcher.fetch(httpRequest, response, handler.getHost(), handler.getPort());
                    param.setVerifier(verifier);
                } finally {
                    // The listener is stopped and the connection callback cleared even when
                    // fetching the recorded verifier fails.
                    if (handler.isListening()) {
                        handler.stopListening();
                        connection.setCallback(null);
                    }
                }
                return success;
            } else {
                ParsedUrl validator;
                try {
                    // The URL must parse and use http or https before a browser is launched;
                    // otherwise the listener is stopped before the invalid-URL error is thrown.
                    validator = new ParsedUrl(response);
                } catch (Exception e) {
                    if (handler.isListening()) {
                        handler.stopListening();
                        connection.setCallback(null);
                    }
                    throw ErrorFactory.illegalArgument("Invalid URL. URL: {0}", response);
                }
                if (validator != null
                        && (StringUtils.matchesIgnoreCase(validator.getScheme(), "http")
                        || StringUtils.matchesIgnoreCase(validator.getScheme(), "https"))) {
                    launchAuthorizationBrowser(param, response, logger);
                } else {
                    if (handler.isListening()) {
                        handler.stopListening();
                        connection.setCallback(null);
                    }
                    throw ErrorFactory.illegalArgument("Invalid URL. URL: {0}", response);
                }
            }

            // Now wait for the callback to process the verifier
            if (!handler.isListening()) {
                // Waiting needs a running listener; without one there is nothing that could
                // receive the callback.
                throw ErrorFactory.illegalState("The verifier property must be set before calling this method.");
            }

            boolean timeout = false;
            Date startDate = StringUtils.now();
            // The deadline is the builder's timeout in seconds after the start; a timeout of 60
            // puts it one minute after startDate.
            Date endDate = StringUtils.addSeconds(startDate, param.getTimeout());
            int temp;
            // Each pass calls shutdownClient on the handler and then compares the clock with the
            // deadline; the loop ends when the handler stops running or compareDate returns 1 for
            // the current time against the deadline.
            while (handler.isRunning() && !timeout) {
                handler.shutdownClient();

                temp = StringUtils.compareDate(StringUtils.now(), endDate);

                timeout = (temp == 1);
            }
            // The listener is stopped and the connection callback cleared before success is read
            // and before the timeout error, so the timeout path also releases them.
            handler.stopListening();

            connection.setCallback(null);
            // Success reflects whether the handler finished handling the callback, not whether the
            // wait ended.
            success = handler.isFinished();

            if (timeout) {
                throw ExceptionWrapper
                        .wrap(ErrorFactory.builder("Timeout. Please try again.").setCode(327681).build());
            }

        } finally {
            // Covers every exception thrown after the listener may have started.
            if (handler.isListening()) {
                handler.stopListening();
                connection.setCallback(null);
            }
        }

        // The HTTP request's own generated file takes precedence; otherwise one is created from
        // session properties, and when neither exists nothing is written.
        String testFilename = session.getProperty("__genhttptestfile");
        String streamingDir = session.getProperty("__genhttptestfilestreamdir");
        GeneratedFile testFile = null;

        if (param.getHttpRequest() != null && param.getHttpRequest().getGeneratedTestFile() != null) {
            testFile = param.getHttpRequest().getGeneratedTestFile();
        } else if (!StringUtils.isEmpty(testFilename)) {
            String parameters = session.getProperty("__genhttptestfileparams");
            testFile = GeneratedFile.create(testFilename, streamingDir, parameters);
        }

        if (testFile != null) {
            TestFileWriter.write(testFile, response, param.getVerifier(), handler.getHost(), handler.getPort());
        }

        return success;
    }

    /**
     * Only verifiers for the hosted endpoint are changed: the URL-decoded value replaces the
     * original unless it holds a character outside printable ASCII (32 to 126) or, for saml_1 and
     * saml_2 grants, contains '<'. For example %41bc becomes Abc, while a value that decodes to
     * text with a newline is kept as received. A decode failure is ignored and also leaves it
     * unchanged; an empty verifier returns at once.
     */
    private static void extractSamlResponse(OAuthBuilder param) {
        String verifier = param.getVerifier();

        if (StringUtils.isEmpty(verifier)) {
            return;
        }

        if (param.getUrl().equals("https://oauth.provider.example/oauth/")) {
            try {
                String newVerifier = StringUtils.urlDecode(verifier);
                // Keep the verifier as it is when the decoded value is not printable ASCII
                for (char c : newVerifier.toCharArray()) {
                    if (c < 32 || c > 126) {
                        return;
                    }
                }

                boolean isSaml = StringUtils.matchesIgnoreCase(param.getGrantType(), "saml_1")
                        || StringUtils.matchesIgnoreCase(param.getGrantType(), "saml_2");
                if (isSaml && newVerifier.contains("<")) {
                    newVerifier = verifier;
                }
                param.setVerifier(newVerifier);
            } catch (Exception exc) {
                // ignore
            }
        }
    }

    public static void applyHostedStateRedirect(OAuthBuilder param) throws ODataException {
        // A local state disables only the localhost prefix check; the empty check always applies.
        boolean isSecure = param.isStateLocal();
        String callbackUrl = decodeState((String) param.getAdditionalParams().get("state"));

        if (StringUtils.isEmpty(callbackUrl)) {
            throw ErrorFactory.illegalState(
                    "Invalid URL. When using oauth.provider.example, the state parameter must be specified as the actual callback and must be a localhost address.");
        } else if (!isSecure && !callbackUrl.toLowerCase().startsWith("http://localhost")
                && !callbackUrl.toLowerCase().startsWith("http://127.0.0.1")) {
            throw ErrorFactory.illegalArgument(
                    "Invalid URL. When using oauth.provider.example, the state parameter must be specified as the actual callback and must be a localhost address.");
        }

        if (param.isStateInUrl()) {
            param.getAdditionalParams().put("state", StringUtils.urlEncode(callbackUrl));
        } else {
            param.setUrl("https://oauth.provider.example/oauth/?state=" + StringUtils.urlEncode(callbackUrl));
            param.getAdditionalParams().remove("state");
        }
    }

    /**
     * Returns the URL-decoded state, or the input unchanged when decoding throws.
     */
    private static String decodeState(String state) {
        try {
            state = StringUtils.urlDecode(state);
        } catch (Exception exc) {
            // Ignore
        }
        return state;
    }

    /**
     * Opens the URL with the builder's browser command or, when none is set, the OS default, then
     * logs the URL at level 3, formatted with the HTTP request's sensitive URL parameter list. An
     * empty command skips the launch, but the URL is still logged.
     */
    private static void launchAuthorizationBrowser(OAuthBuilder builder, String response, Logger4 logger)
            throws ODataException {
        String browserCommand = "";
        if (!StringUtils.isEmpty(builder.getBrowserCommand())) {
            browserCommand = builder.getBrowserCommand();
        } else {
            browserCommand = getDefaultBrowserCommand();
        }

        if (!StringUtils.isEmpty(browserCommand)) {
            executeBrowserCommand(browserCommand, response, logger);
        }

        // Starts empty so the formatter gets a list even when the builder has no HTTP request.
        ArrayList logFiles = new ArrayList();

        if (builder.getHttpRequest() != null) {
            logFiles = builder.getHttpRequest().getSensitiveUrlParams();
        }

        if (logger != null) {
            ParamFormatter formatter = new ParamFormatter();
            formatter.set(logFiles);
            logger.log(3, LogCategory.OAUTH, "[OAuth] Browser URL: {0}",
                    formatter.format(response, "key_value"));
        }
    }

    /**
     * Needs an authorization URL or a token URL. With an authorization URL and merge set, an
     * HTTPTestFile attribute on the connection turns the browser launch into a _TO_REDIRECT
     * attribute; otherwise the browser is opened. The token request that follows always runs with
     * merge true, whatever merge was passed, so nothing is written to or saved in the session
     * there.
     */
    private static void runRedirectFlow(OAuthBuilder builder, ConfigSession session, boolean merge)
            throws ODataException {
        if (StringUtils.isEmpty(builder.getAuthorizationUrl()) && StringUtils.isEmpty(builder.getTokenUrl())) {
            throw ErrorFactory.illegalState("No authorization URL specified.");
        }

        // With an HTTP test file set, only flag the redirect instead of opening a browser
        if (!StringUtils.isEmpty(builder.getAuthorizationUrl()) && merge) {
            Connection2 connection = (Connection2) session.getObject("connection");
            if (connection != null && !StringUtils.isEmpty(connection.getAttribute("HTTPTestFile"))) {
                connection.setAttribute("_TO_REDIRECT", (Object) "true");
            } else {
                Logger4 logger = (Logger4) session.getObject("logger");
                launchAuthorizationBrowser(builder, builder.getAuthorizationUrl(), logger);
            }
        }
        requestAccessToken(builder, session, true);
    }

    /**
     * Runs the resource owner password grant as OAuth 2.0 whatever the builder's version. User and
     * password must both be non-empty, else error 327683 is raised before any request. Only the
     * useBasicAuthToGetToken auth mode is honoured, and besides the password call's own arguments
     * only client id and secret, token expiry and proxy settings are copied.
     */
    private static void runPasswordGrant(OAuthBuilder param, ConfigSession session, boolean merge)
            throws ODataException {
        if (StringUtils.isEmpty(param.getUsername()) || StringUtils.isEmpty(param.getUserPassword())) {
            throw ExceptionWrapper.wrap(ErrorFactory.builder("The User and Password are required for the Password grant type.")
                    .setCode(327683).build());
        }

        OAuthRequest request;
        if (param.getHttpRequest() != null) {
            request = new OAuthRequest(param.getHttpRequest());
        } else {
            request = new OAuthRequest(session);
        }

        request.setVersion("2.0");

        request.setTokenExpiry(param.getTokenExpiry());

        applyProxySettings(request, param);

        String authMode = param.getAuthMode();
        boolean useBasicAuthToGetToken = false;

        if (!StringUtils.isEmpty(authMode)) {
            if (authMode.equals("useBasicAuthToGetToken")) {
                useBasicAuthToGetToken = true;
            }
        }

        request.setClientId(param.getClientId());

        request.setClientSecret(param.getClientSecret());

        try {
            request.requestPassword(param.getTokenUrl(), param.getUsername(), param.getUserPassword(), param.getScopeValue(),
                    param.getAdditionalParams(), useBasicAuthToGetToken);
        } finally {
            // Request token and secret are copied back even when the password call throws.
            param.setRequestToken(request.getRequestToken());
            param.setRequestTokenSecret(request.getRequestTokenSecret());
        }

        // The response replaces the builder's response parameters wholesale; on a repeated name
        // the last pair wins, since Hashtable.put overwrites.
        Hashtable<String, String> httpParams = new Hashtable<String, String>();
        for (Object p : request.getParams()) {
            httpParams.put(((NameValuePair) p).name, ((NameValuePair) p).value);
        }
        param.setResponseParams(httpParams);

        param.setToken(request.getToken());
        param.setTokenSecret(request.getTokenSecret());
        // expires_in falls back to -1 when it is not a number, and the builder's expiry and
        // refresh token are left as they were when the response lacks them.
        if (httpParams.containsKey("expires_in")) {
            param.setExpiresIn(
                    StringUtils.parseInt(httpParams.get("expires_in"), -1));
        }

        if (httpParams.containsKey("refresh_token")) {
            param.setRefreshToken(httpParams.get("refresh_token"));
        }
    }

    /**
     * Maps the OS name to a launcher: Windows uses cmd.exe start, Mac uses open, and every other
     * value, including Unix, uses xdg-open.
     */
    private static String getDefaultBrowserCommand() {
        String command = "";
        String system = StringUtils.getOsName();
        if ("Windows".equals(system)) {
            command = "cmd.exe /C start";
        } else if ("Mac".equals(system)) {
            command = "open";
        } else {
            command = "xdg-open";
        }
        return command;
    }

    /**
     * Appends the URL to the command and runs it with Runtime.exec, which splits the string on
     * whitespace into program and arguments. On Windows, detected from the os.name system
     * property, the URL is caret-escaped first so cmd.exe takes characters such as & literally.
     * Only the command without the URL is logged; a failure is wrapped with code 196612 and a
     * message naming the full command line.
     */
    private static void executeBrowserCommand(String browser, String response, Logger4 logger) throws ODataException {
        String winOs = "win";
        String os = StringUtils.getSystemProperty("os.name", "").toLowerCase();
        try {
            String orig = browser;
            if (os.indexOf(winOs) >= 0) {
                response = escapeWindowsCommandArgument(response);
            }

            browser = browser + " " + response;
            Runtime.getRuntime().exec(browser);

            if (logger != null) {
                logger.log(3, LogCategory.OAUTH, "[OAuth] Browser Command: {0}", orig);
            }

        } catch (Exception e) {
            throw ExceptionWrapper
                    .wrapWith(e,
                            new ErrorBuilder.Builder()
                                    .setMessage(StringUtils.describe(e) + " - " + browser)
                                    .setCode(196612).build());
        }
    }

    /**
     * Prefixes each cmd.exe metacharacter with a caret, so a&b=1 becomes a^&b=1 and "x" becomes
     * ^"x^".
     */
    private static String escapeWindowsCommandArgument(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ("^&|<>()%!\"".indexOf(c) >= 0) {
                sb.append('^');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Passes every additional builder parameter to the request through addHeader in Hashtable
     * enumeration order, which is unspecified; a null or empty table adds nothing, and keys and
     * values have to be strings because of the casts.
     */
    private static void copyExtraParams(OAuthBuilder in, OAuthRequest out) throws ODataException {

        Hashtable params = in.getAdditionalParams();

        if (params != null && params.size() > 0) {
            for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
                String name = (String) keys.nextElement();
                out.addHeader(name, (String) params.get(name));
            }
        }
    }

    private static String buildStatusPage(String message, boolean showCopyright, String description, boolean isSuccess) {
        StringBuffer sb = new StringBuffer();
        // The year comes from YearProvider and is used only by the footer.
        int year = YearProvider.getInstance().getYear();
        sb.append("<html>\n");
        sb.append("<head>\n");
        sb.append("  <meta charset='UTF-8'>\n");
        sb.append("  <title>OAuth status</title>\n");
        sb.append(
                "  <link rel='stylesheet' href='https://fonts.googleapis.com/css2?family=DM+Sans:wght@400;500;600&display=swap'>\n");
        sb.append("  <style>\n");
        sb.append("    * { box-sizing: border-box; }\n");
        sb.append("    html, body { margin: 0; padding: 0; height: 100%; }\n");
        sb.append("    body {\n");
        sb.append("      background-color: #F7F6F3;\n");
        sb.append("      font-family: 'DM Sans', Helvetica, Arial, sans-serif;\n");
        sb.append("      display: flex;\n");
        sb.append("      flex-direction: column;\n");
        sb.append("      min-height: 100vh;\n");
        sb.append("    }\n");
        sb.append("    .oauth-container {\n");
        sb.append("      flex: 1;\n");
        sb.append("      display: flex;\n");
        sb.append("      align-items: center;\n");
        sb.append("      justify-content: center;\n");
        sb.append("      padding: 24px;\n");
        sb.append("    }\n");
        sb.append("    .oauth-card {\n");
        sb.append("      background-color: #FFFFFF;\n");
        sb.append("      border-radius: 5px;\n");
        sb.append("      box-shadow: 0 4px 24px rgba(21, 21, 28, 0.08);\n");
        sb.append("      padding: 48px 40px;\n");
        sb.append("      max-width: 475px;\n");
        sb.append("      width: 100%;\n");
        sb.append("      text-align: center;\n");
        sb.append("    }\n");
        sb.append("    .oauth-wordmark { margin-bottom: 32px; }\n");
        sb.append("    .oauth-icon { margin-bottom: 24px; }\n");
        sb.append("    .oauth-title {\n");
        sb.append("      margin: 0;\n");
        sb.append("      font-weight: 600;\n");
        sb.append("      font-size: 24.5px;\n");
        sb.append("      line-height: 100%;\n");
        sb.append("      letter-spacing: 0;\n");
        sb.append("      color: #15151C;\n");
        sb.append("    }\n");
        sb.append("    .oauth-subtitle {\n");
        sb.append("      margin: 16px 0 0;\n");
        sb.append("      font-weight: 400;\n");
        sb.append("      font-size: 14px;\n");
        sb.append("      line-height: 150%;\n");
        sb.append("      letter-spacing: 0;\n");
        sb.append("      color: #6E6E72;\n");
        sb.append("    }\n");
        sb.append("    .oauth-footer {\n");
        sb.append("      border-top: 1px solid #E5E4E1;\n");
        sb.append("      padding: 16px 24px;\n");
        sb.append("      font-weight: 500;\n");
        sb.append("      font-size: 14px;\n");
        sb.append("      line-height: 150%;\n");
        sb.append("      letter-spacing: 0;\n");
        sb.append("      color: #6E6E72;\n");
        sb.append("    }\n");
        sb.append("  </style>\n");
        sb.append("</head>\n");
        sb.append("<body>\n");
        sb.append("  <div class='oauth-container'>\n");
        sb.append("    <div class='oauth-card'>\n");
        sb.append("      <div class='oauth-wordmark'>\n");
        sb.append(
                "        <svg width=\"147\" height=\"28\" viewBox=\"0 0 147 28\" fill=\"none\" xmlns=\"http://www.w3.org/2000/svg\">\n");
        sb.append(
                "          <path d=\"M48.6248 0.0463257C56.3715 0.0463257 62.6463 6.30828 62.6463 14.0228C62.6463 21.7373 56.3642 27.9992 48.6248 27.9992H33.2551V0.0463257H48.6248ZM39.3411 22.7138H48.624C53.2341 22.7138 56.976 18.6221 56.976 14.0236C56.976 9.42506 53.2373 5.31882 48.624 5.31882H39.3411V22.7138Z\" fill=\"#15151C\"/>\n");
        sb.append(
                "          <path d=\"M94.987 27.9992H88.4331L86.6862 22.7129H70.9227L69.1986 27.9992H62.6447L72.4247 0.0463257H85.1183L94.987 27.9992ZM72.6623 17.4275H84.9345L80.9387 5.31801H76.5979L72.6623 17.4275Z\" fill=\"#15151C\"/>\n");
        sb.append(
                "          <path d=\"M146.455 27.9992H139.901L138.154 22.7129H122.391L120.667 27.9992H114.113L123.893 0.0463257H136.587L146.455 27.9992ZM124.131 17.4275H136.403L132.407 5.31801H128.066L124.13 17.4275H124.131Z\" fill=\"#15151C\"/>\n");
        sb.append(
                "          <path d=\"M118.045 5.31791H107.646V27.9529H101.47V5.31791H91.0715V0H118.044V5.31791H118.045Z\" fill=\"#15151C\"/>\n");
        sb.append(
                "          <path d=\"M13.6033 5.3188H28.0577V0.0325165H0V28H28.0577V22.7137H13.6033C8.78327 22.7137 4.87779 18.8192 4.87779 14.0163C4.87779 9.21336 8.78409 5.3188 13.6033 5.3188Z\" fill=\"#15151C\"/>\n");
        sb.append("        </svg>\n");
        sb.append("      </div>\n");
        // Only the icon differs between the two outcomes; wordmark, layout and text placement are
        // shared.
        if (isSuccess) {
            sb.append("      <div class='oauth-icon'>\n");
            sb.append(
                    "        <svg width=\"88\" height=\"88\" viewBox=\"0 0 88 88\" fill=\"none\" xmlns=\"http://www.w3.org/2000/svg\">\n");
            sb.append(
                    "          <path d=\"M44 88C19.7656 88 0 68.2344 0 44C0 19.7656 19.7656 0 44 0C68.2344 0 88 19.7656 88 44C88 68.2344 68.2344 88 44 88ZM44 2.75C21.1406 2.75 2.75 21.1406 2.75 44C2.75 66.8594 21.1406 85.25 44 85.25C66.8594 85.25 85.25 66.8594 85.25 44C85.25 21.1406 66.8594 2.75 44 2.75ZM63.7656 28.0156L62.9062 29.2188L39.7031 61.3594L38.6719 62.5625L24.2344 48.125L26.125 46.2344L38.3281 58.4375L60.6719 27.5L61.5312 26.4688L63.7656 28.0156Z\" fill=\"#002660\"/>\n");
            sb.append("        </svg>\n");
            sb.append("      </div>\n");
        } else {
            sb.append("      <div class='oauth-icon'>\n");
            sb.append(
                    "        <svg width=\"88\" height=\"88\" viewBox=\"0 0 88 88\" fill=\"none\" xmlns=\"http://www.w3.org/2000/svg\">\n");
            sb.append(
                    "          <path d=\"M44 88C19.7656 88 0 68.2344 0 44C0 19.7656 19.7656 0 44 0C68.2344 0 88 19.7656 88 44C88 68.2344 68.2344 88 44 88ZM44 2.75C21.1406 2.75 2.75 21.1406 2.75 44C2.75 66.8594 21.1406 85.25 44 85.25C66.8594 85.25 85.25 66.8594 85.25 44C85.25 21.1406 66.8594 2.75 44 2.75ZM46.0625 65.3125H41.9375V61.1875H46.0625V65.3125ZM45.375 55H42.625L41.25 22H46.75L45.375 55Z\" fill=\"#002660\"/>\n");
            sb.append("        </svg>\n");
            sb.append("      </div>\n");
        }
        sb.append("      <p class='oauth-title'>" + message + "</p>\n");
        sb.append("      <p class='oauth-subtitle'>" + description + "</p>\n");
        sb.append("    </div>\n");
        sb.append("  </div>\n");
        if (showCopyright) {
            sb.append(
                    "  <div class='oauth-footer'>&copy; " + year + " Provider Software, Inc. All rights reserved.</div>\n");
        }
        sb.append("</body>\n");
        sb.append("</html>\n");
        return sb.toString();
    }

    /**
     * Refuses the browser flow, with code 196612, when the OS name is Unix and XDG_CURRENT_DESKTOP
     * is unset or empty; on other systems it never throws.
     */
    private static void checkHeadlessEnvironment() throws ODataException {
        if ("Unix".equals(StringUtils.getOsName()) && StringUtils.isEmpty(System.getenv("XDG_CURRENT_DESKTOP"))) {
            throw ExceptionWrapper
                    .wrap(ErrorFactory
                            .builder("Unable to launch a browser to complete the OAuth process. Please see documentation for using Headless OAuth.")
                            .setCode(196612).build());
        }
    }
}
