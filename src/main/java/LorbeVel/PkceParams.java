package LorbeVel;

import java.util.Hashtable;

/**
 * The settings and state of one OAuth exchange (OAuth 1.0 and 2.0, JWT bearer and PKCE), as OAuthFlows
 * and the authenticators read and fill it. Every value is kept under one key: the several names that
 * callers use for the same OAuth parameter (AuthUrl/AuthorizationUrl/AuthorizeUrl, Code/Verifier,
 * ConsumerKey/ClientId, ...) read and write the same entry. Values are read from the session's or the
 * connection's properties of the same names (case-insensitive), and written back by persistSession.
 * OAuthBuilder (its subclass) makes one from a session or from connection properties.
 */
class PkceParams {

    /** The keys read from the session/parameters, as the connection and session name them. */
    static final String[] KEYS = {
        "url", "AuthorizationUrl", "OAuthAccessTokenUrl", "RequestTokenUrl", "redirect_uri", "client_id",
        "client_secret", "AuthToken", "AuthSecret", "token", "token_secret", "refresh_token", "verifier",
        "pkceverifier", "UsePKCE", "pkce_method", "OAuthVersion", "GrantType", "AuthMode", "scope",
        "response_type", "expires_in", "timeout", "SignMethod", "contenttype", "body", "username", "password",
        "sslcert", "firewall_server", "firewall_type", "firewall_user", "firewall_password", "firewall_port",
        "proxy_auto", "proxy_authscheme", "proxy_ssltype", "proxy_server", "proxy_user", "proxy_password",
        "proxy_port", "recordtofile", "jwt_cert_store", "jwt_cert_store_password", "jwt_cert_store_type",
        "jwt_cert_subject", "jwt_subject", "jwt_validity_time", "oauth_use_jwt", "OEMOAuthSuccess",
        "OEMOAuthFailure", "hiderequestfromlogfile", "BrowserCommand", "nonce", "timestamp", "realm"
    };

    /** Told of each grant step (see OAuthFlows). */
    interface Callback {
        void log(PkceParams builder, GrantType step);
    }

    final Hashtable<String, String> values = new Hashtable<String, String>();
    Hashtable params = new Hashtable();
    private Hashtable<String, String> responseParams = new Hashtable<String, String>();
    private Hashtable jwtClaims = new Hashtable();
    private Hashtable jwtHeaders = new Hashtable();
    private HttpRequest httpRequest;
    ConfigSession session;
    /** The connection properties the values were read from. */
    Parameters source;
    private Callback callback;

    // ---- the value table --------------------------------------------------------------------------

    String get(String key) {
        return values.get(key.toLowerCase());
    }

    void set(String key, String value) {
        if (value == null) {
            values.remove(key.toLowerCase());
        } else {
            values.put(key.toLowerCase(), value);
        }
    }

    private boolean flag(String key) {
        String v = get(key);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes"));
    }

    private int number(String key, int defaultValue) {
        return StringUtils.parseInt(get(key), defaultValue);
    }

    /** Writes the tokens obtained back to the session, where the next request and refresh find them. */
    void persistSession(ConfigSession session) throws ODataException {
        String[] keys = { "AuthToken", "AuthSecret", "token", "token_secret", "refresh_token", "expires_in", "verifier" };
        for (String key : keys) {
            if (get(key) != null) {
                session.setProperty(key, get(key));
            }
        }
    }

    void bindConfig(ConfigSession session) {
        this.session = session;
    }

    void setSession(ConfigSession session) {
        this.session = session;
    }

    void addRequest(HttpRequest request) {
        this.httpRequest = request;
    }

    /** Sets the request whose settings the token requests use. */
    void apply(HttpRequest request) {
        addRequest(request);
    }

    HttpRequest getHttpRequest() {
        return httpRequest;
    }

    /** The request whose settings (proxy, SSL, log) the signing and token requests use. */
    HttpRequest getSigningConfig() {
        return httpRequest;
    }

    Callback getCallback() {
        return callback;
    }

    // ---- parameter tables -------------------------------------------------------------------------

    /** Extra parameters sent on the authorization and token requests; the token response's extra values land here too. */
    Hashtable getAdditionalParams() {
        return params;
    }

    Hashtable getParams() {
        return params;
    }

    void setParams(Hashtable params) {
        this.params = params == null ? new Hashtable() : params;
    }

    Hashtable getParameters() {
        return params;
    }

    Hashtable getExtraParams() {
        return params;
    }

    Hashtable getExtraParameters() {
        return params;
    }

    Hashtable getReturnParameters() {
        return params;
    }

    Hashtable<String, String> getResponseParams() {
        return responseParams;
    }

    void setResponseParams(Hashtable<String, String> responseParams) {
        this.responseParams = responseParams;
    }

    void setJwtClaims(Hashtable claims) {
        this.jwtClaims = claims;
    }

    Hashtable getJwtClaims() {
        return jwtClaims;
    }

    void setJwtHeaders(Hashtable headers) {
        this.jwtHeaders = headers;
    }

    Hashtable getJwtHeaders() {
        return jwtHeaders;
    }

    // ---- endpoints --------------------------------------------------------------------------------

    String getUrl() { return get("url"); }
    void setUrl(String v) { set("url", v); }
    String getAuthorizationUrl() { return get("AuthorizationUrl"); }
    String getAuthorizeUrl() { return getAuthorizationUrl(); }
    void setAuthorizationUrl(String v) { set("AuthorizationUrl", v); }
    void setAuthUrl(String v) { setAuthorizationUrl(v); }
    String getTokenUrl() { return get("OAuthAccessTokenUrl"); }
    String getAccessTokenUrl() { return getTokenUrl(); }
    void setTokenUrl(String v) { set("OAuthAccessTokenUrl", v); }
    String getRequestTokenUrl() { return get("RequestTokenUrl"); }
    String getRedirectUri() { return get("redirect_uri"); }
    String getRedirectUrl() { return getRedirectUri(); }
    String getCallbackUrl() { return getRedirectUri(); }
    void setRedirectUri(String v) { set("redirect_uri", v); }
    void setRedirectUrl(String v) { setRedirectUri(v); }
    void setCallbackUrl(String v) { setRedirectUri(v); }

    // ---- client and user --------------------------------------------------------------------------

    String getClientId() { return get("client_id"); }
    String getConsumerKey() { return getClientId(); }
    void setClientId(String v) { set("client_id", v); }
    String getClientSecret() { return get("client_secret"); }
    String getConsumerSecret() { return getClientSecret(); }
    void setClientSecret(String v) { set("client_secret", v); }
    String getUsername() { return get("username"); }
    String getOwnerName() { return getUsername(); }
    String getPassword() { return get("password"); }
    String getUserPassword() { return getPassword(); }
    String getClientCertPath() { return get("sslcert"); }

    // ---- tokens -----------------------------------------------------------------------------------

    String getAccessToken() { return get("AuthToken"); }
    void setAccessToken(String v) { set("AuthToken", v); }
    String getAccessTokenSecret() { return get("AuthSecret"); }
    void setAccessTokenSecret(String v) { set("AuthSecret", v); }
    void setToken(String v) { setAccessToken(v); }
    void setTokenSecret(String v) { setAccessTokenSecret(v); }
    void setRequestToken(String v) { set("token", v); }
    String getSecret() { return get("token_secret"); }
    void setRequestTokenSecret(String v) { set("token_secret", v); }
    String getSecondaryToken() { return get("token"); }
    String getRefreshToken() { return get("refresh_token"); }
    void setRefreshToken(String v) { set("refresh_token", v); }
    int getExpiresIn() { return number("expires_in", -1); }
    int getTokenExpiry() { return getExpiresIn(); }
    void setExpiresIn(int v) { set("expires_in", String.valueOf(v)); }
    void setTokenType(String v) { set("token_type", v); }
    String getAuthHeader() { return get("token_type"); }

    // ---- grant ------------------------------------------------------------------------------------

    String getVersion() { return get("OAuthVersion"); }
    void setVersion(String v) { set("OAuthVersion", v); }
    void setOAuthVersion(String v) { setVersion(v); }
    String getGrantType() { return get("GrantType"); }
    void setGrantType(String v) { set("GrantType", v); }
    String getAuthMode() { return get("AuthMode"); }
    void setOption(String v) { set("AuthMode", v); }
    String getScope() { return get("scope"); }
    String getScopeValue() { return getScope(); }
    String getAccessKey() { return getScope(); }
    void setScope(String v) { set("scope", v); }
    void setResponseType(String v) { set("response_type", v); }
    String getVerifier() { return get("verifier"); }
    void setVerifier(String v) { set("verifier", v); }
    void setCode(String v) { setVerifier(v); }
    void setAuthorizationCode(String v) { setVerifier(v); }
    String getCodeParameterName() { return StringUtils.defaultIfEmpty(get("code_parameter_name"), "code"); }
    String getCodeVerifier() { return get("pkceverifier"); }
    String getPkceVerifier() { return getCodeVerifier(); }
    void setCodeVerifier(String v) { set("pkceverifier", v); }
    void setPkceVerifier(String v) { setCodeVerifier(v); }
    boolean isPkceEnabled() { return flag("UsePKCE"); }
    void setPkceEnabled(boolean v) { set("UsePKCE", String.valueOf(v)); }
    void setUsePkce(boolean v) { setPkceEnabled(v); }
    void setPkceMethod(String v) { set("pkce_method", v); }
    void setChallengeMethod(String v) { setPkceMethod(v); }
    String getNonce() { return get("nonce"); }
    String getTimestamp() { return get("timestamp"); }
    String getRealm() { return get("realm"); }
    boolean isCodeFlow() { return flag("codeflow"); }
    boolean isCodeMode() { return flag("codemode"); }
    boolean isRedirectFlag() { return flag("redirect"); }
    boolean isAllowFlag() { return flag("allow"); }
    boolean isStateInUrl() { return flag("stateinurl"); }
    boolean isStateLocal() { return flag("statelocal"); }
    boolean isUseBasicAuth() { return "useBasicAuthToGetToken".equals(getAuthMode()); }
    void setInteractive(boolean v) { set("interactive", String.valueOf(v)); }
    String getBrowserCommand() { return get("BrowserCommand"); }
    int getTimeout() { return number("timeout", 60); }

    // ---- errors and pages -------------------------------------------------------------------------

    String getErrorCode() { return get("error"); }
    void setError(String v) { set("error", v); }
    String getErrorDescription() { return get("error_description"); }
    void setErrorDescription(String v) { set("error_description", v); }
    String getErrorUri() { return get("error_uri"); }
    void setErrorUri(String v) { set("error_uri", v); }
    String getSuccessMessage() { return get("OEMOAuthSuccess"); }
    void setSuccessMessage(String v) { set("OEMOAuthSuccess", v); }
    String getFailureMessage() { return get("OEMOAuthFailure"); }
    void setFailureMessage(String v) { set("OEMOAuthFailure", v); }
    void setHideRequestFromLog(Boolean v) { set("hiderequestfromlogfile", String.valueOf(v)); }

    // ---- signing (OAuth 1.0 and signed requests) --------------------------------------------------

    String getSignatureMethod() { return get("SignMethod"); }
    void setSignMethod(String v) { set("SignMethod", v); }
    String getSignatureKey() { return get("signature_key"); }
    String getSignatureOptions() { return get("signature_options"); }
    String getExtraOptions() { return get("extra_options"); }
    String getContentType() { return get("contenttype"); }
    void setContentType(String v) { set("contenttype", v); }
    String getBody() { return get("body"); }
    void setBody(String v) { set("body", v); }
    void setPayload(String v) { setBody(v); }

    // ---- JWT bearer -------------------------------------------------------------------------------

    void setUseJwt(boolean v) { set("oauth_use_jwt", String.valueOf(v)); }
    void setSignAssertion(boolean v) { set("sign_assertion", String.valueOf(v)); }
    void setCertStore(String v) { set("jwt_cert_store", v); }
    void setJwtCertStore(String v) { setCertStore(v); }
    void setCertStorePassword(String v) { set("jwt_cert_store_password", v); }
    void setJwtCertStorePassword(String v) { setCertStorePassword(v); }
    void setCertStoreType(String v) { set("jwt_cert_store_type", v); }
    void setJwtCertStoreType(String v) { setCertStoreType(v); }
    void setCertSubject(String v) { set("jwt_cert_subject", v); }
    void setJwtCertSubject(String v) { setCertSubject(v); }
    void setJwtAlgorithm(String v) { set("jwt_algorithm", v); }
    void setJwtAudience(String v) { set("jwt_audience", v); }
    String getJwtIssuer() { return get("jwt_issuer"); }
    void setJwtIssuer(String v) { set("jwt_issuer", v); }
    void setJwtSubject(String v) { set("jwt_subject", v); }
    void setJwtExpiration(int v) { set("jwt_validity_time", String.valueOf(v)); }
    void setJwtValidityTime(int v) { setJwtExpiration(v); }
    void setJwtIssuedAt(long v) { set("jwt_issued_at", String.valueOf(v)); }
    void setJwtTick(long v) { set("jwt_tick", String.valueOf(v)); }
    void setClientEmail(String v) { set("client_email", v); }
    void setPrivateKey(String v) { set("private_key", v); }
    void setKeyType(String v) { set("key_type", v); }

    // ---- proxy and firewall of the token requests -------------------------------------------------

    String getFirewallServer() { return get("firewall_server"); }
    String getFirewallType() { return get("firewall_type"); }
    String getFirewallUser() { return get("firewall_user"); }
    String getFirewallPassword() { return get("firewall_password"); }
    String getFirewallPort() { return get("firewall_port"); }
    String getProxyAuto() { return get("proxy_auto"); }
    String getProxyAuthScheme() { return get("proxy_authscheme"); }
    String getProxySslType() { return get("proxy_ssltype"); }
    String getProxyServer() { return get("proxy_server"); }
    String getProxyUser() { return get("proxy_user"); }
    String getProxyPassword() { return get("proxy_password"); }
    String getProxyPort() { return get("proxy_port"); }
    String getRecordToFile() { return get("recordtofile"); }

    /** The OAuth parameters of the session's connection. */
    static OAuthBuilder fromContext(ConfigSession session) throws ODataException {
        return OAuthBuilder.fromSession(session);
    }

    void bindContext(ConfigSession session) {
        bindConfig(session);
    }

    String getAuthToken() { return getAccessToken(); }
    String getAuthKey() { return getAccessTokenSecret(); }
    String getCode() { return getVerifier(); }
    String getServiceUrl() { return getUrl(); }
    Hashtable<String, String> getResponseValues() { return getResponseParams(); }

    /** The PKCE transform: 1 for S256 (SHA-256), 0 for plain. */
    int getMethod() {
        String m = get("pkce_method");
        return m != null && (m.equalsIgnoreCase("S256") || m.replace("-", "").equalsIgnoreCase("SHA256")) ? 1 : 0;
    }

    /** The connection properties the JWT's OAuthJWTIssuedAt/OAuthJWTExpiration overrides are read from. */
    Parameters getClaimsSource() { return source; }

    // ---- JWT assertion (read by JwtAssertion) ------------------------------------------------------

    /** Certificate store types, in the order of their numbers; -1 when none is set. */
    private static final String[] CERT_TYPES = { "USER", "MACHINE", "PFXFILE", "PFXBLOB", "JKSFILE", "JKSBLOB",
        "PEMKEY_FILE", "PEMKEY_BLOB", "PUBLIC_KEY_FILE", "PUBLIC_KEY_BLOB", "SSHPUBLIC_KEY_FILE", "SSHPUBLIC_KEY_BLOB",
        "P7BFILE", "PPKFILE", "XMLFILE", "XMLBLOB", "JWKFILE", "JWKBLOB", "SECURITY_KEY", "BCFKSFILE", "BCFKSBLOB",
        "PKCS11", "AUTO" };

    int getCertType() {
        String type = get("jwt_cert_store_type");
        for (int i = 0; type != null && i < CERT_TYPES.length; i++) {
            if (CERT_TYPES[i].equalsIgnoreCase(type)) {
                return i;
            }
        }
        return -1;
    }

    String getCertPath() { return get("jwt_cert_store"); }
    String getCertPassword() { return get("jwt_cert_store_password"); }
    String getCertSubject() { return get("jwt_cert_subject"); }
    String getAlgorithm() { return get("jwt_algorithm"); }
    String getAudience() { return get("jwt_audience"); }
    String getIssuer() { return getJwtIssuer(); }
    String getSubject() { return get("jwt_subject"); }
    int getExpirySeconds() { return number("jwt_validity_time", 3600); }
    long getIssuedAt() { return StringUtils.parseLong(get("jwt_issued_at"), 0L); }
    Hashtable getClaims() { return getJwtClaims(); }
    Hashtable getHeaderParams() { return getJwtHeaders(); }
}
