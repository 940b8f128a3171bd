package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One OAuth exchange with an identity provider, as OAuthFlows drives it: the authorization URL, the
 * OAuth 1.0 request-token and access-token requests (signed with HMAC-SHA1, RSA-SHA1 or PLAINTEXT over
 * the normalized base string) and the OAuth 2.0 token requests (authorization code, PKCE, JWT assertion,
 * password grant). Requests go out through HttpRequestExecutor; the parameters of the last response
 * (form-encoded or a JSON object) stay readable by index or as NameValuePairs.
 */
class OAuthRequest {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpRequest http;
    private ConfigSession session;

    private String version = "1.0";
    private String endpoint;
    private String clientId;
    private String clientSecret;
    private String authMode;
    private boolean redirectFlag;
    private boolean allowFlag;
    private String scope;
    private String redirectUri;
    private String signatureOptions;
    private String extraOptions;
    private String signMethod = "HMAC-SHA1";
    private String grantType;
    private String challengeMethod;
    private String challenge;
    private boolean codeFlow;
    private String accessTokenUrl;
    private String requestTokenUrl;
    private int tokenExpiry = -1;
    private String ownerName;
    private String password;
    private boolean useBasicAuth;
    private boolean codeMode;
    private String assertion;
    private String codeVerifier;
    private String refreshToken;
    private String body;
    private String contentType;
    private String authHeader;
    private String signatureKey;
    private String secondaryToken;

    private String requestToken;
    private String requestTokenSecret;
    private String token;
    private String tokenSecret;

    /** The extra OAuth parameters, sent on the authorization URL and the token requests. */
    private final Map<String, String> extra = new LinkedHashMap<String, String>();
    /** The parameters of the last response, in the order received. */
    private final ArrayList<NameValuePair> response = new ArrayList<NameValuePair>();

    /** A request with the settings (proxy, SSL, timeout, log) of the given HTTP request. */
    OAuthRequest(HttpRequest http) {
        this.http = http == null ? new HttpRequest() : http;
    }

    /** A request configured from the session's connection; the session's request token is taken over. */
    OAuthRequest(ConfigSession session) throws ODataException {
        this.session = session;
        this.http = new HttpRequest();
        if (session != null) {
            Parameters config = session.getConfig();
            if (config instanceof ConnectionProperties) {
                try {
                    http.configure((ConnectionProperties) config, null);
                } catch (ConnectorException ex) {
                    throw ExceptionWrapper.wrap(ex);
                }
            }
            requestToken = session.getProperty("token");
            requestTokenSecret = session.getProperty("token_secret");
        }
    }

    //region settings

    void setVersion(String version) { this.version = StringUtils.defaultIfEmpty(version, "1.0"); }
    void setEndpoint(String endpoint) { this.endpoint = endpoint; }
    void setClientId(String clientId) { this.clientId = clientId; }
    void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
    String getClientIdValue() { return StringUtils.defaultIfEmpty(clientId, ""); }
    String getClientSecretValue() { return StringUtils.defaultIfEmpty(clientSecret, ""); }
    void setAuthMode(String authMode) { this.authMode = authMode; }

    /** Whether the token requests follow the provider's redirects. */
    void setRedirectFlag(boolean redirectFlag) throws ODataException {
        this.redirectFlag = redirectFlag;
        if (redirectFlag && http.getMaxRedirects() <= 0) {
            try {
                http.setMaxRedirects(10);
            } catch (ConnectorException ex) {
                throw ExceptionWrapper.wrap(ex);
            }
        }
    }

    /** Whether a GET token request may carry its parameters as a body. */
    void setAllowFlag(boolean allowFlag) {
        this.allowFlag = allowFlag;
        http.setAllowGetWithPostData(allowFlag);
    }

    void setScope(String scope) { this.scope = scope; }
    void setRedirectUri(String redirectUri) { this.redirectUri = redirectUri; }
    /** Extra oauth_ parameters (name=value&...) that go into the OAuth 1.0 signature. */
    void setSignatureOptions(String signatureOptions) { this.signatureOptions = signatureOptions; }
    /** Extra request parameters (name=value&...) sent with the request. */
    void setExtraOptions(String extraOptions) { this.extraOptions = extraOptions; }
    void setSignMethod(String signMethod) { this.signMethod = StringUtils.defaultIfEmpty(signMethod, "HMAC-SHA1"); }
    void setGrantType(String grantType) { this.grantType = grantType; }
    void setChallengeMethod(String challengeMethod) { this.challengeMethod = challengeMethod; }
    void setChallenge(String challenge) { this.challenge = challenge; }
    void setCodeFlow(boolean codeFlow) { this.codeFlow = codeFlow; }
    void setAccessTokenUrl(String accessTokenUrl) { this.accessTokenUrl = accessTokenUrl; }
    void setRequestTokenUrl(String requestTokenUrl) { this.requestTokenUrl = requestTokenUrl; }
    /** The lifetime (seconds) reported when the provider's response gives no expires_in. */
    void setTokenExpiry(int tokenExpiry) { this.tokenExpiry = tokenExpiry; }
    void setTimeout(int timeout) { http.setTimeout(timeout); }
    /** The user of an OAuth 1.0 xAuth request (x_auth_username). */
    void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    void setPassword(String password) { this.password = password; }
    void setUseBasicAuth(boolean useBasicAuth) { this.useBasicAuth = useBasicAuth; }
    void setCodeMode(boolean codeMode) { this.codeMode = codeMode; }
    /** The signed JWT the token request carries (a jwt-bearer grant, or the client assertion with a grant type). */
    void setAssertion(String assertion) { this.assertion = assertion; }
    void setCodeVerifier(String codeVerifier) { this.codeVerifier = codeVerifier; }
    void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    void setBody(String body) { this.body = body; }
    void setContentType(String contentType) { this.contentType = contentType; }
    /** An Authorization header value sent on the token request as it is. */
    void setAuthHeader(String authHeader) { this.authHeader = authHeader; }
    /** The PEM (PKCS#8) private key of RSA-SHA1 signing. */
    void setSignatureKey(String signatureKey) { this.signatureKey = signatureKey; }
    /** The access token a signed resource request carries (oauth_token). */
    void setSecondaryToken(String secondaryToken) { this.secondaryToken = secondaryToken; }
    void setRequestTokenSecret(String requestTokenSecret) { this.requestTokenSecret = requestTokenSecret; }

    /** An extra OAuth parameter of the authorization URL and token requests; a later one of the same name replaces it. */
    void addHeader(String name, String value) {
        extra.put(name, value == null ? "" : value);
    }

    /** A proxy, firewall, SSL or log setting of the token requests, by its connection name; empty values are skipped. */
    void setProperty(String name, String value) throws ODataException {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        String n = name.toLowerCase();
        try {
            if (n.equals("sslcert")) http.setSslCert(value);
            else if (n.equals("firewall_server")) http.setFirewallServer(value);
            else if (n.equals("firewall_type")) http.setFirewallType(value);
            else if (n.equals("firewall_user")) http.setFirewallUser(value);
            else if (n.equals("firewall_password")) http.setFirewallPassword(value);
            else if (n.equals("firewall_port")) http.setFirewallPort(StringUtils.parseInt(value, 0));
            else if (n.equals("proxy_auto")) http.setProxyAuto(value);
            else if (n.equals("proxy_authscheme")) http.setProxyAuthScheme(value);
            else if (n.equals("proxy_ssltype")) http.setProxySslType(value);
            else if (n.equals("proxy_server")) http.setProxyServer(value);
            else if (n.equals("proxy_user")) http.setProxyUser(value);
            else if (n.equals("proxy_password")) http.setProxyPassword(value);
            else if (n.equals("proxy_port")) http.setProxyPort(StringUtils.parseInt(value, 0));
            else if (n.equals("recordtofile")) http.addConfigLine("RecordToFile=\"" + value + "\"");
            else http.addConfigLine(name + "=\"" + value + "\"");
        } catch (ConnectorException ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    //endregion

    //region results

    String getToken() { return token; }
    String getTokenSecret() { return tokenSecret; }
    String getRequestToken() { return requestToken; }
    String getRequestTokenSecret() { return requestTokenSecret; }

    /** The number of parameters in the last response. */
    int count() { return response.size(); }
    String getName(int i) { return response.get(i).name; }
    String getValue(int i) { return response.get(i).value; }

    /** The parameters of the last response. */
    ArrayList<NameValuePair> getParams() { return response; }

    private String responseValue(String name) {
        for (NameValuePair p : response) {
            if (p.name.equalsIgnoreCase(name)) {
                return p.value;
            }
        }
        return null;
    }

    //endregion

    //region authorization URL

    /**
     * The URL the user opens to authorize: for OAuth 1.0 the authorization URL with the request token
     * (fetched first from the request-token URL when none is held, and stored in param); for OAuth 2.0
     * the authorization URL with the client id, redirect URI, response type, scope, PKCE challenge and
     * the extra parameters.
     */
    String buildUrl(OAuthBuilder param, String authUrl, Hashtable params) throws ODataException {
        if (params != null) {
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String name = String.valueOf(e.nextElement());
                addHeader(name, String.valueOf(params.get(name)));
            }
        }
        String base = StringUtils.isEmpty(authUrl) ? endpoint : authUrl;
        String callback = StringUtils.isEmpty(redirectUri) ? param.getUrl() : redirectUri;
        Map<String, String> query = new LinkedHashMap<String, String>();
        if ("1.0".equals(version)) {
            if (StringUtils.isEmpty(requestToken)) {
                String url = StringUtils.defaultIfEmpty(requestTokenUrl, param.getRequestTokenUrl());
                if (StringUtils.isEmpty(url)) {
                    throw ExceptionWrapper.wrap("The OAuthRequestTokenURL must be specified when using OAuth version 1.0.");
                }
                Map<String, String> oauth = new LinkedHashMap<String, String>();
                if (!StringUtils.isEmpty(callback)) {
                    oauth.put("oauth_callback", callback);
                }
                send1(url, oauth, null, null, null, null);
                requestToken = responseValue("oauth_token");
                requestTokenSecret = responseValue("oauth_token_secret");
                if (StringUtils.isEmpty(requestToken)) {
                    OAuthFlows.throwOAuthError(null, null, responseValue("error"), responseValue("error_description"),
                            responseValue("error_uri"));
                }
                param.setRequestToken(requestToken);
                param.setRequestTokenSecret(requestTokenSecret);
            }
            query.put("oauth_token", requestToken);
            if (!StringUtils.isEmpty(callback)) {
                query.put("oauth_callback", callback);
            }
        } else {
            query.put("client_id", getClientIdValue());
            if (!StringUtils.isEmpty(callback)) {
                query.put("redirect_uri", callback);
            }
            query.put("response_type", responseType(grantType));
            if (!StringUtils.isEmpty(scope)) {
                query.put("scope", scope);
            }
            if (!StringUtils.isEmpty(challenge)) {
                query.put("code_challenge", challenge);
                query.put("code_challenge_method", StringUtils.defaultIfEmpty(challengeMethod, "plain"));
            }
        }
        query.putAll(extra);
        putOptions(query, extraOptions);
        String q = encodeForm(query);
        if (StringUtils.isEmpty(q)) {
            return base;
        }
        return base + (base.indexOf('?') < 0 ? "?" : "&") + q;
    }

    private static String responseType(String grantType) {
        if (StringUtils.isEmpty(grantType) || grantType.equalsIgnoreCase("code")
                || grantType.equalsIgnoreCase("authorization_code")) {
            return "code";
        }
        if (grantType.equalsIgnoreCase("implicit") || grantType.equalsIgnoreCase("token")) {
            return "token";
        }
        return grantType.toLowerCase();
    }

    //endregion

    //region token requests

    /** The token request of the code flow: the body (or the extra parameters and client) posted to the token URL as it is. */
    void requestToken(String tokenUrl) throws ODataException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (StringUtils.isEmpty(body)) {
            if (!StringUtils.isEmpty(clientId)) {
                form.put("client_id", clientId);
            }
            if (!StringUtils.isEmpty(clientSecret)) {
                form.put("client_secret", clientSecret);
            }
            form.putAll(extra);
        }
        send2(StringUtils.defaultIfEmpty(tokenUrl, accessTokenUrl), form, null);
    }

    /**
     * Exchanges the verifier for an access token. OAuth 1.0: a request signed with the request token
     * (oauth_verifier, or the xAuth user and password). OAuth 2.0: the grant (authorization code with the
     * PKCE verifier, JWT assertion, refresh...) with the client credentials in the body, or in a Basic
     * header when useBasicAuthToGetToken (URL-encoded first when shouldEncryptSecret), or none.
     */
    void requestToken(String tokenUrl, String verifier, String nonce, boolean shouldEncryptSecret,
            boolean useBasicAuthToGetToken, boolean includeCredentials, String timestamp, Hashtable params,
            String realm) throws ODataException {
        if (params != null) {
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String name = String.valueOf(e.nextElement());
                addHeader(name, String.valueOf(params.get(name)));
            }
        }
        String url = StringUtils.defaultIfEmpty(tokenUrl, accessTokenUrl);
        if ("1.0".equals(version)) {
            Map<String, String> oauth = new LinkedHashMap<String, String>();
            if (!StringUtils.isEmpty(requestToken)) {
                oauth.put("oauth_token", requestToken);
            }
            if (!StringUtils.isEmpty(verifier)) {
                oauth.put("oauth_verifier", verifier);
            }
            Map<String, String> form = new LinkedHashMap<String, String>(extra);
            if (!StringUtils.isEmpty(ownerName)) {
                form.put("x_auth_username", ownerName);
                form.put("x_auth_password", StringUtils.defaultIfEmpty(password, ""));
                form.put("x_auth_mode", "client_auth");
            }
            send1(url, oauth, form, nonce, timestamp, realm);
            token = responseValue("oauth_token");
            tokenSecret = responseValue("oauth_token_secret");
        } else {
            Map<String, String> form = new LinkedHashMap<String, String>();
            String grant = grantType;
            if (StringUtils.isEmpty(grant) || grant.equalsIgnoreCase("code")) {
                grant = !StringUtils.isEmpty(assertion) && !codeMode && StringUtils.isEmpty(verifier)
                        ? "urn:ietf:params:oauth:grant-type:jwt-bearer" : "authorization_code";
            } else if (grant.equalsIgnoreCase("client")) {
                // The CLIENT grant type the connection and authenticators set is OAuth's client_credentials.
                grant = "client_credentials";
            } else if (grant.equalsIgnoreCase("refresh")) {
                // The REFRESH grant type is OAuth's refresh_token grant, which sends the refresh token.
                grant = "refresh_token";
            }
            if (!useBasicAuth || !StringUtils.isEmpty(grantType)) {
                form.put("grant_type", grant);
            }
            if ("refresh_token".equals(grant) && !StringUtils.isEmpty(refreshToken)) {
                form.put("refresh_token", refreshToken);
            }
            if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(grant)) {
                form.put("assertion", assertion);
            } else {
                if (!StringUtils.isEmpty(verifier)) {
                    form.put("code", verifier);
                }
                if (!StringUtils.isEmpty(assertion)) {
                    form.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
                    form.put("client_assertion", assertion);
                }
            }
            String callback = StringUtils.defaultIfEmpty(redirectUri, endpoint);
            if (!StringUtils.isEmpty(callback) && form.containsKey("code")) {
                form.put("redirect_uri", callback);
            }
            if (!StringUtils.isEmpty(codeVerifier)) {
                form.put("code_verifier", codeVerifier);
            }
            if (!StringUtils.isEmpty(scope) && !"authorization_code".equals(grant)) {
                form.put("scope", scope);
            }
            String basic = null;
            if (includeCredentials) {
                if (useBasicAuthToGetToken) {
                    basic = basicAuth(shouldEncryptSecret);
                } else {
                    form.put("client_id", getClientIdValue());
                    if (!StringUtils.isEmpty(clientSecret)) {
                        form.put("client_secret", clientSecret);
                    }
                }
            }
            form.putAll(extra);
            send2(url, form, basic);
        }
    }

    /** The resource owner password grant. */
    void requestPassword(String tokenUrl, String user, String password, String scope, Hashtable params,
            boolean useBasicAuthToGetToken) throws ODataException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("grant_type", "password");
        form.put("username", user);
        form.put("password", password);
        if (!StringUtils.isEmpty(scope)) {
            form.put("scope", scope);
        }
        String basic = null;
        if (useBasicAuthToGetToken) {
            basic = basicAuth(false);
        } else {
            form.put("client_id", getClientIdValue());
            if (!StringUtils.isEmpty(clientSecret)) {
                form.put("client_secret", clientSecret);
            }
        }
        if (params != null) {
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String name = String.valueOf(e.nextElement());
                form.put(name, String.valueOf(params.get(name)));
            }
        }
        send2(tokenUrl, form, basic);
    }

    private String basicAuth(boolean encode) {
        String id = getClientIdValue();
        String secret = getClientSecretValue();
        if (encode) {
            id = StringUtils.urlEncode(id);
            secret = StringUtils.urlEncode(secret);
        }
        return "Basic " + Base64.getEncoder().encodeToString((id + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    /** Posts an OAuth 2.0 token request and reads the token from the response. */
    private void send2(String url, Map<String, String> form, String basic) throws ODataException {
        putOptions(form, extraOptions);
        String payload = StringUtils.isEmpty(body) ? encodeForm(form) : body;
        String auth = !StringUtils.isEmpty(authHeader) ? authHeader : basic;
        exchange("POST", url, payload, auth);
        token = responseValue("access_token");
        tokenSecret = responseValue("token_secret");
        if (StringUtils.isEmpty(token) || responseValue("error") != null) {
            OAuthFlows.throwOAuthError(null, null, responseValue("error"), responseValue("error_description"),
                    responseValue("error_uri"));
        }
    }

    /** Sends an OAuth 1.0 request signed in the Authorization header, its form parameters in the body. */
    private void send1(String url, Map<String, String> oauth, Map<String, String> form, String nonce,
            String timestamp, String realm) throws ODataException {
        if (StringUtils.isEmpty(url)) {
            throw ExceptionWrapper.wrap("No OAuth token URL is set.");
        }
        Map<String, String> all = form == null ? new LinkedHashMap<String, String>() : form;
        putOptions(all, extraOptions);
        String header = authorization("POST", url, oauth, all, requestTokenSecret, nonce, timestamp, realm);
        exchange("POST", url, StringUtils.isEmpty(body) ? encodeForm(all) : body, header);
        if (responseValue("error") != null || responseValue("oauth_problem") != null) {
            OAuthFlows.throwOAuthError(null, null, StringUtils.defaultIfEmpty(responseValue("error"),
                    responseValue("oauth_problem")), responseValue("error_description"), responseValue("error_uri"));
        }
    }

    /** Sends the request and reads its response parameters; an error status with a readable body is left to the caller. */
    private void exchange(String method, String url, String payload, String authorization) throws ODataException {
        http.setUrl(url);
        http.setMethod(method);
        http.setContentType(StringUtils.defaultIfEmpty(contentType, "application/x-www-form-urlencoded"));
        if (!StringUtils.isEmpty(authorization)) {
            http.setAuthorization(authorization);
        }
        HttpRequestExecutor executor = new HttpRequestExecutor(http, false);
        ResponseBuffer buffer = new ResponseBuffer();
        executor.setResponseHandler(buffer);
        executor.setBody(payload);
        try {
            executor.sendRequest(method);
        } catch (ODataException ex) {
            OAuthFlows.throwOAuthError(ex, executor, null, null, null);
        }
        String text = buffer.getText();
        response.clear();
        parseResponse(text == null ? "" : text.trim());
        if (tokenExpiry > 0 && responseValue("expires_in") == null && responseValue("access_token") != null) {
            add("expires_in", String.valueOf(tokenExpiry));
        }
        if (executor.getStatusCode() >= 400 && responseValue("error") == null) {
            OAuthFlows.throwOAuthError(null, executor, String.valueOf(executor.getStatusCode()),
                    StringUtils.defaultIfEmpty(text, executor.getStatusLine()), null);
        }
    }

    //endregion

    //region signing

    /**
     * The OAuth 1.0 Authorization header value of a resource request with the given method and
     * (form-encoded) body, signed with the client and the access token (setSecondaryToken).
     */
    String signUrl(String method, String body) throws ODataException {
        Map<String, String> oauth = new LinkedHashMap<String, String>();
        if (!StringUtils.isEmpty(secondaryToken)) {
            oauth.put("oauth_token", secondaryToken);
        }
        Map<String, String> form = new LinkedHashMap<String, String>();
        String ct = StringUtils.defaultIfEmpty(contentType, "");
        if (!StringUtils.isEmpty(body) && (ct.isEmpty() || ct.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
            form.putAll(parseForm(body));
        }
        String secret = StringUtils.isEmpty(requestTokenSecret) ? tokenSecret : requestTokenSecret;
        return authorization(StringUtils.defaultIfEmpty(method, "GET"), endpoint, oauth, form, secret, null, null, null);
    }

    /** Builds the signed "OAuth ..." Authorization header of a request. */
    private String authorization(String method, String url, Map<String, String> oauth, Map<String, String> form,
            String secret, String nonce, String timestamp, String realm) throws ODataException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("oauth_consumer_key", getClientIdValue());
        p.put("oauth_nonce", StringUtils.isEmpty(nonce) ? nonce() : nonce);
        p.put("oauth_signature_method", signMethod.toUpperCase());
        p.put("oauth_timestamp", StringUtils.isEmpty(timestamp) ? String.valueOf(System.currentTimeMillis() / 1000) : timestamp);
        p.put("oauth_version", "1.0");
        p.putAll(oauth);
        putOptions(p, signatureOptions);
        p.put("oauth_signature", signature(method, url, p, form, secret));

        StringBuilder sb = new StringBuilder("OAuth ");
        if (!StringUtils.isEmpty(realm)) {
            sb.append("realm=\"").append(StringUtils.urlEncode(realm)).append("\", ");
        }
        boolean first = true;
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(StringUtils.urlEncode(e.getKey())).append("=\"").append(StringUtils.urlEncode(e.getValue())).append('"');
        }
        return sb.toString();
    }

    /** Signs the signature base string (RFC 5849 3.4.1) with the signature method. */
    private String signature(String method, String url, Map<String, String> oauth, Map<String, String> form,
            String secret) throws ODataException {
        String key = StringUtils.urlEncode(getClientSecretValue()) + "&" + StringUtils.urlEncode(StringUtils.defaultIfEmpty(secret, ""));
        String m = signMethod.toUpperCase();
        if (m.equals("PLAINTEXT")) {
            return key;
        }
        String base = baseString(method, url, oauth, form);
        try {
            if (m.equals("RSA-SHA1")) {
                Signature rsa = Signature.getInstance("SHA1withRSA");
                rsa.initSign(privateKey(signatureKey));
                rsa.update(base.getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(rsa.sign());
            }
            String alg = m.equals("HMAC-SHA256") ? "SHA256" : "SHA1";
            return Base64.getEncoder().encodeToString(CryptoUtil.hmac(alg, key.getBytes(StandardCharsets.UTF_8),
                    base.getBytes(StandardCharsets.UTF_8)));
        } catch (ODataException ex) {
            throw ex;
        } catch (Exception ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }

    /** METHOD&base-URL&normalized-parameters, each percent-encoded. */
    static String baseString(String method, String url, Map<String, String> oauth, Map<String, String> form) {
        ArrayList<String[]> params = new ArrayList<String[]>();
        String baseUrl = url;
        int q = url.indexOf('?');
        if (q >= 0) {
            baseUrl = url.substring(0, q);
            for (Map.Entry<String, String> e : parseForm(url.substring(q + 1)).entrySet()) {
                params.add(new String[] { e.getKey(), e.getValue() });
            }
        }
        int hash = baseUrl.indexOf('#');
        if (hash >= 0) {
            baseUrl = baseUrl.substring(0, hash);
        }
        baseUrl = normalizeUrl(baseUrl);
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
                params.add(new String[] { e.getKey(), e.getValue() });
            }
        }
        if (form != null) {
            for (Map.Entry<String, String> e : form.entrySet()) {
                params.add(new String[] { e.getKey(), e.getValue() });
            }
        }
        ArrayList<String[]> pairs = new ArrayList<String[]>();
        for (String[] p : params) {
            pairs.add(new String[] { StringUtils.urlEncode(p[0]), StringUtils.urlEncode(StringUtils.defaultIfEmpty(p[1], "")) });
        }
        // sorted by encoded name, then encoded value
        Collections.sort(pairs, (a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        ArrayList<String> encoded = new ArrayList<String>();
        for (String[] p : pairs) {
            encoded.add(p[0] + "=" + p[1]);
        }
        return method.toUpperCase() + "&" + StringUtils.urlEncode(baseUrl) + "&" + StringUtils.urlEncode(String.join("&", encoded));
    }

    /** Lower-case scheme and host, default port dropped (RFC 5849 3.4.1.2). */
    private static String normalizeUrl(String url) {
        int s = url.indexOf("://");
        if (s < 0) {
            return url;
        }
        String scheme = url.substring(0, s).toLowerCase();
        int path = url.indexOf('/', s + 3);
        String authority = (path < 0 ? url.substring(s + 3) : url.substring(s + 3, path)).toLowerCase();
        String rest = path < 0 ? "/" : url.substring(path);
        if ((scheme.equals("http") && authority.endsWith(":80")) || (scheme.equals("https") && authority.endsWith(":443"))) {
            authority = authority.substring(0, authority.lastIndexOf(':'));
        }
        return scheme + "://" + authority + rest;
    }

    private static PrivateKey privateKey(String pem) throws Exception {
        if (StringUtils.isEmpty(pem)) {
            throw ExceptionWrapper.wrap("RSA-SHA1 signing needs the private key (PEM).");
        }
        String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    private static String nonce() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    //endregion

    //region forms and responses

    private static String encodeForm(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(StringUtils.urlEncode(e.getKey())).append('=').append(StringUtils.urlEncode(e.getValue()));
        }
        return sb.toString();
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(StringUtils.urlDecode(name.replace("+", "%20")), StringUtils.urlDecode(value.replace("+", "%20")));
        }
        return map;
    }

    /** Adds name=value pairs given as "a=1&b=2" (or comma separated) to the map. */
    private static void putOptions(Map<String, String> map, String options) {
        if (StringUtils.isEmpty(options) || options.indexOf('=') < 0) {
            return;
        }
        map.putAll(parseForm(options.indexOf('&') < 0 ? options.replace(',', '&') : options));
    }

    private void add(String name, String value) {
        NameValuePair p = new NameValuePair();
        p.name = name;
        p.value = value;
        response.add(p);
    }

    /** Reads a JSON object's members (nested values kept as their JSON text) or form-encoded pairs. */
    private void parseResponse(String text) {
        if (text.startsWith("{")) {
            int[] pos = { 1 };
            while (pos[0] < text.length()) {
                skipSpace(text, pos);
                if (pos[0] >= text.length() || text.charAt(pos[0]) == '}') {
                    break;
                }
                if (text.charAt(pos[0]) == ',') {
                    pos[0]++;
                    continue;
                }
                String name = readString(text, pos);
                skipSpace(text, pos);
                pos[0]++; // ':'
                skipSpace(text, pos);
                String value;
                if (pos[0] < text.length() && text.charAt(pos[0]) == '"') {
                    value = readString(text, pos);
                } else {
                    int start = pos[0];
                    int depth = 0;
                    boolean quoted = false;
                    for (; pos[0] < text.length(); pos[0]++) {
                        char c = text.charAt(pos[0]);
                        if (quoted) {
                            if (c == '\\') pos[0]++;
                            else if (c == '"') quoted = false;
                        } else if (c == '"') quoted = true;
                        else if (c == '{' || c == '[') depth++;
                        else if (c == '}' || c == ']') {
                            if (depth == 0) break;
                            depth--;
                        } else if (c == ',' && depth == 0) break;
                    }
                    value = text.substring(start, pos[0]).trim();
                    if (value.equals("null")) {
                        value = "";
                    }
                }
                add(name, value);
            }
        } else {
            for (Map.Entry<String, String> e : parseForm(text).entrySet()) {
                add(e.getKey(), e.getValue());
            }
        }
    }

    private static void skipSpace(String text, int[] pos) {
        while (pos[0] < text.length() && Character.isWhitespace(text.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    private static String readString(String text, int[] pos) {
        StringBuilder sb = new StringBuilder();
        pos[0]++; // opening quote
        while (pos[0] < text.length()) {
            char c = text.charAt(pos[0]++);
            if (c == '"') {
                break;
            }
            if (c == '\\' && pos[0] < text.length()) {
                char e = text.charAt(pos[0]++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(text.substring(pos[0], Math.min(pos[0] + 4, text.length())), 16));
                        pos[0] += 4;
                        break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    //endregion
}
