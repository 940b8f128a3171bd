package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OktaAuthenticator {

    private final String oktaHost;
    private final String apiToken;
    private final String ssoUrl;
    private final String password;
    private final String username;
    private final SettingsProvider config;
    private DateTimeValue sessionExpiry;
    private final String mfaType;
    private final String clientId;
    private final boolean deviceTokenEnabled;
    private boolean useSession = false;

    /**
     * Resolves the OKTA login URL from the settings and delegates to the main constructor.
     */
    public OktaAuthenticator(SettingsProvider loginConfig) throws ODataException {
    	this(new SsoSettings(loginConfig).getLoginUrl(SsoProvider.OKTA), loginConfig);
    }

    /**
     * Reads the OKTA host from the SSO URL and fails early when the URL, user or password is
     * missing, so authentication never starts incomplete.
     */
    public OktaAuthenticator(String ssoTargetUrl, SettingsProvider loginConfig) throws ODataException {
        config = loginConfig;
        final SsoSettings cfg = new SsoSettings(loginConfig);
        
    	// parse application parameters related to SSO
    	ssoUrl = ssoTargetUrl;
        if (StringUtils.isNullOrEmpty(ssoUrl)) {
            throw SsoErrorFactory.create(327683, "The SSO Login URL must be specified when using OKTA.");
        }

        try {
            oktaHost = new ParsedUrl(ssoUrl).getHost();
        } catch (Exception e) {
            throw ErrorFactory2.wrap((Throwable) e);
        }

        apiToken = cfg.getFirstValue(new String[] { "OktaApiToken", "APIToken" });
        username = cfg.getSystemUserName();
        password = cfg.getSystemPassword();

        if (StringUtils.isNullOrEmpty(username)) {
            throw SsoErrorFactory.create(327683, "User is required when using OKTA authentication scheme!");
        }
        if (StringUtils.isNullOrEmpty(password)) {
            throw SsoErrorFactory.create(327683, "Password is required when using OKTA authentication scheme!");
        }

        // The MFA type defaults to OktaVerify when not configured.
        mfaType = cfg.getValue("MFAType", "OktaVerify");
        clientId = cfg.getPassCode();
        deviceTokenEnabled = cfg.isRememberDevice();
    }

    /**
     * Returns the SAML response from the SSO target, reusing a stored SID when possible and
     * otherwise logging in with credentials and, if required, MFA.
     */
    public String authenticate(ConfigSession session) throws ODataException {

        HttpRequest client = createClient();

        // if SID explicitly specified
        String sid = config.getSetting("_sid");

        HttpResult response1 = null, response2 = null;
        // A stored SID is reused only when session reuse is on; any failure of the refresh or the
        // SID request falls through to a full login.
        if (useSession && !StringUtils.isNullOrEmpty(sid)) {
            try {
                response1 = refreshSid(config, client, sid);
                response2 = getWithSid(client, sid, ssoUrl);
            } catch (ODataException e) {
                // continue to reauthentication
            }
        }

        // A null result here means either no reusable SID or a failed reuse, so the user and
        // password login runs.
        if (response2 == null) {
            AuthState authState = requestAuthn(client);

            // initiate MFA challenge and perform exchange
            String sessionToken;
            if (authState.sessionToken == null) {
                sessionToken = initiateMfa(client, authState);
            } else {
                sessionToken = authState.sessionToken;
            }
            response2 = getWithSessionToken(client, sessionToken, ssoUrl);
        }

        // obtain the session info and store the SID
        if (useSession) {
            // When the SID path succeeded, the refresh response already holds the session info;
            // otherwise the cookies of the SSO response are used to fetch it.
            if (response1 == null) {
                SessionResult sr = fetchSession(session, client, response2);
                sid = sr.sid;
                response1 = sr.response;
            }

            storeSession(session, sid, response1);
        }

        // return the response extracted from the SSO target
        return StringUtils.normalize(SsoProviders.extractSamlResponse(response2.body));
    }

    /**
     * Returns null when refresh is not yet due; throws when the SID is about to expire.
     */
    private HttpResult refreshSid(SettingsProvider config, HttpRequest client, String sid) throws ODataException {
        // 1 check the SID lifetime
        String expiresAtStr = config.getSetting("_sid_expires_at");
        if (!StringUtils.isNullOrEmpty(expiresAtStr)) {
            DateTimeValue expiresAt = DateTimeValue.parse(expiresAtStr, true, false);

            // 1.1 skip the refresh while less than 50% of the life time passed
            String createdAtStr = config.getSetting("_sid_created_at");
            DateTimeValue now = DateTimeValue.now();
            if (!StringUtils.isNullOrEmpty(createdAtStr)) {
                DateTimeValue createdAt = DateTimeValue.parse(createdAtStr, true, false);
                long lifetimeSecs = (expiresAt.getSeconds() - createdAt.getSeconds());
                long nowSecs = now.getSeconds() - createdAt.getSeconds();
                // Refresh is skipped until half the stored lifetime has passed; with a 2-hour
                // lifetime created at 10:00, a call at 10:59 returns null and sends nothing.
                if (nowSecs < lifetimeSecs / 2) {
                    return null;
                }
            }

            // 1.2 throw, if SID expires within 1 minute
            now.addSeconds(60);

            // The expiry must lie strictly after now plus 60 seconds; a SID expiring within that
            // minute, or already expired, raises an error instead of a refresh.
            if (expiresAt.compare(now) != 1) {
                throw SsoErrorFactory.create(0, "OKTA SID has expired. Please re-authenticate.");
            }
        }

        // try refresh SID
        try {
            client.addCookie("sid", sid);
            String refreshUrl = "https://" + oktaHost + "/api/v1/sessions/me/lifecycle/refresh";
            return sendRequest(refreshUrl, null, "POST", client);
        } finally {
            // The cookie jar is cleared even if the refresh throws, so the sid cookie added here
            // never leaks into the following requests.
            client.getRequestHeaders().remove("Cookie");
        }
    }

    /**
     * Copies every response cookie into the client, keeping only the part before the first ";" of
     * a "sid" header as the SID, then reads the current session.
     */
    private SessionResult fetchSession(ConfigSession session, HttpRequest client, HttpResult response2)
            throws ODataException {
        // copy the response cookies and pick up the SID
        @SuppressWarnings("unchecked")
        Enumeration keys = response2.headers.keys();
        // Stays empty when no "sid" header is present, which storeSession rejects.
        String sid = "";
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Object header = response2.headers.get(key);
            if (header instanceof String) {
                if (StringUtils.equalsIgnoreCase(key, "sid")) {
                    sid = StringUtils.split((String) header, ";")[0];
                }
                client.addCookie(key, (String) header);
            } else if (header instanceof Vector) {
                Vector<String> list = (Vector<String>) header;
                for (String val : list) {
                    client.addCookie(key, val);
                }
            }
        }

        // get the current session info
        String meUrl = "https://" + oktaHost + "/api/v1/sessions/me";
        HttpResult response1 = sendRequest(meUrl, null, "GET", client);
        return new SessionResult(response1, sid);
    }

    /**
     * Stores the SID and its expiry and creation times on the session; it is persisted only when
     * PUSH_SID is true.
     */
    private void storeSession(ConfigSession session, String sid, HttpResult sessionResponse) throws ODataException {
        if (StringUtils.isNullOrEmpty(sid)) {
            throw SsoErrorFactory.create(327685, "Unable to retrieve SID from OKTA response.");
        }

        // set sid and session expiry time
        session.setProperty("SID", sid);
        // setup jsonparser
        JsonReaderWrapper parser = new JsonReaderWrapper();

        parser.setStrict(true);
        parser.setRoot(sessionResponse.body);
        parser.finish();

        if (parser.hasName("/json/expiresAt")) {
            session.setProperty("SIDExpiresAt", StringUtils.toText(parser.getTextValue(), true));
        }

        if (parser.hasName("/json/createdAt")) {
            session.setProperty("SIDCreatedAt", StringUtils.toText(parser.getTextValue(), true));
        }

        // only saved when PUSH_SID is set
        if (StringUtils.parseBoolean(session.getProperty("PUSH_SID"), false)) {
            session.save();
        }
    }

    /**
     * A response with a session token means no MFA is needed; when reading it fails, the response
     * is treated as an MFA state carrying a state token, factors and policy.
     */
    private AuthState requestAuthn(HttpRequest client) throws ODataException {

        HttpResult authnResponse = sendRequest("https://" + oktaHost + "/api/v1/authn", buildAuthnBody(), "POST", client);

        JsonReaderWrapper parser = new JsonReaderWrapper();

        parser.setStrict(true);
        parser.setRoot(authnResponse.body);
        parser.finish();

        AuthState state;
        try {
            parser.setText("/json/sessionToken");
            String sessionToken = StringUtils.toText(parser.getTextValue(), true);

            parser.setText("/json/expiresAt");
            if (!StringUtils.isNullOrEmpty(StringUtils.toText(parser.getTextValue(), true))) {
                sessionExpiry = DateTimeValue.valueOf(StringUtils.toText(parser.getTextValue(), true));
            }
            state = new AuthState(null, sessionToken);
        } catch(Exception e) {
            
		    parser.setText("/json/stateToken");
		    String stateToken = StringUtils.toText(parser.getTextValue(), true);
    
		    state = new AuthState(stateToken, null);
    
		    loadFactors(state, parser);
		    loadPolicy(state, parser);
		}
        return state;
    }

    /**
     * Builds the authn JSON body; a device token is included only when remember device is enabled.
     */
    private String buildAuthnBody() throws ODataException {
        JsonBuilder builder = new JsonBuilder();
        builder.setFormatted(false);
        builder.put("/json/username", username, LocationType.STRING);
        builder.put("/json/password", password, LocationType.STRING);

        builder.put("/json/options/multiOptionalFactorEnroll", "true", LocationType.BOOLEAN);
        builder.put("/json/options/warnBeforePasswordExpired", "true", LocationType.BOOLEAN);

        if (deviceTokenEnabled) {
            builder.put("/json/context/deviceToken", getDeviceToken(), LocationType.STRING);
        }

        return builder.toString();
    }

    /**
     * In HTTP test mode a fixed value is returned unhashed; otherwise the host name is hashed, and
     * the fixed value is hashed if the lookup fails.
     */
    private String getDeviceToken() {
        String machineName = "00000000";
    	if (!StringUtils.isNullOrEmpty(config.getSetting("HTTPTestFile"))) {
            return machineName;
        }
        try {
            machineName = LicenseKeyCodec.getLocalHostName();
        } catch (Throwable e) {
        }

        return LicenseKeyCodec.hashMachineName(machineName);
    }

    private void loadFactors(AuthState authState, JsonReaderWrapper parser) throws ODataException {
        MfaFactor cur;
        parser.setText("/json/_embedded/factors");
        // An MFA state with no enrolled factor cannot continue.
        int count = parser.getCount();
        if (count == 0) {
            throw SsoErrorFactory.create(327685, "No factor is enrolled in OKTA.");
        }

        // Parser array paths are 1-based, so indexes run from 1 to count.
        for (int i = 1; i < count + 1; i++) {
            parser.setText("/json/_embedded/factors/[" + i + "]/provider");
            String provider = StringUtils.toText(parser.getTextValue(), true);

            parser.setText("/json/_embedded/factors/[" + i + "]/factorType");
            String factorType = StringUtils.toText(parser.getTextValue(), true);

            parser.setText("/json/_embedded/factors/[" + i + "]/_links/verify/href");
            String link = StringUtils.toText(parser.getTextValue(), true);

            cur = new MfaFactor(provider, factorType, link);

            authState.factors.add(cur);
        }
    }

    private void loadPolicy(AuthState authState, JsonReaderWrapper parser) {
        String propertyName;
        String propertyVal;

        if (parser.hasProperty("/json/_embedded/policy")) {
            parser.setText("/json/_embedded/policy");
            int count = parser.getCount();
            for (int i = 1; i < count + 1; i++) {
                parser.setText("/json/_embedded/policy/[" + i + "]/");
                propertyName = parser.getCurrentName();
                propertyVal = StringUtils.toText(parser.getTextValue(), true);
                authState.policy.put(propertyName, propertyVal);
            }
        }
    }

    /**
     * Verifies the configured factor and returns its session token; a response that is still
     * MFA_CHALLENGE asks the user to reconnect with a pass code.
     */
    private String initiateMfa(HttpRequest client, AuthState authState) throws ODataException {
        HttpResult verifyResponse;

        // fetch selected mfa factor
        MfaFactor mfaFactor = findFactor(authState);

        // if no factor found
        if (mfaFactor == null) {
            throw SsoErrorFactory.create(327683, "Unable to find the specified MFAType: {0}.", mfaType);
        }

        // augment factor properties
        applyRememberDevice(mfaFactor, authState);

        // verify the factor with the pass code
        try {
            verifyResponse = sendRequest(mfaFactor.verifyHref, buildPassCodeBody(authState, clientId), "POST", client);
        } catch (ODataException e) {
            // on error E0000068 retry without the pass code
            if (e.getMessage().contains("E0000068")) {
                verifyResponse = sendRequest(mfaFactor.verifyHref, buildPassCodeBody(authState, ""), "POST", client);
            } else {
                throw e;
            }
        }

        // parse response
        JsonReaderWrapper parser = new JsonReaderWrapper();

        String sessionToken = null;
        try {
            parser.setStrict(true);
            parser.setRoot(verifyResponse.body);
            parser.finish();

            // if current status is MFA_CHALLENGE
            if (parser.hasName("/json/status")) {
                String status = StringUtils.toText(parser.getTextValue(), true);
                if (StringUtils.equalsIgnoreCase(status, "MFA_CHALLENGE")) {
                    throw SsoErrorFactory.create(
                            327683,
                            "MFA challenge initiated. We could not retrieve an access token, but we have executed a request for your MFA code. Please check your MFA device, extract the pass code and re-initiate the connection with pass code provided via MFAPassCode connection property.");
                }

                if (parser.hasName("/json/sessionToken")) {
                    sessionToken = StringUtils.toText(parser.getTextValue(), true);
                }
            }
            if (StringUtils.isNullOrEmpty(sessionToken)) {
                throw SsoErrorFactory.create(327685, "Unable to initiate MFA challenge.");
            }
        } finally {
            // The parser is released even when the status checks throw.
            parser.release();
        }

        return sessionToken;
    }

    private String buildPassCodeBody(AuthState authState, String clientId) throws ODataException {
        JsonBuilder builder = new JsonBuilder();
        builder.setFormatted(false);
        builder.put("/json/stateToken", authState.stateToken, LocationType.STRING);
        builder.put("/json/passCode", clientId, LocationType.STRING);

        return builder.toString();
    }

    /**
     * Adds rememberDevice=true only when both the setting and the OKTA policy allow it, choosing
     * "&" or "?" by whether the URL already has a query.
     */
    private void applyRememberDevice(MfaFactor mfaFactor, AuthState authState) throws ODataException {
        boolean allowsRememberDevice = StringUtils.toBoolean(authState.policy.get("allowRememberDevice"), false);

        if (deviceTokenEnabled && allowsRememberDevice) {
            mfaFactor.verifyHref += (StringUtils.contains(mfaFactor.verifyHref, "?", true) ? "&" : "?");
            mfaFactor.verifyHref += "rememberDevice=true";
        }
    }

    private HttpResult getWithSid(HttpRequest client, String sid, String getUrl) throws ODataException {
        String redirectUrl = StringUtils.format("{0}", new String[] { getUrl });

        client.addCookie("sid", sid);

        // request the SSO target with the sid cookie
        return sendRequest(redirectUrl, null, "GET", client);
    }

    private HttpResult getWithSessionToken(HttpRequest client, String sessionToken, String redirectUrl)
            throws ODataException {
        String separator = StringUtils.contains(redirectUrl, "?", true) ? "&" : "?";
        String getUrl = StringUtils.format("{0}{1}sessionToken={2}", new String[] { redirectUrl, separator, sessionToken });
        return sendRequest(getUrl, null, "GET", client);
    }

    /**
     * Every request carries the SSWS API token when configured; a JSON body also sets the content
     * type.
     */
    private HttpResult sendRequest(String url, String body, String method, HttpRequest client) throws ODataException {

        client.setUrl(url);
        client.setAuthScheme("None");
        if (!StringUtils.isNullOrEmpty(apiToken)) {
            client.setAuthorization("SSWS " + apiToken);
        }

        HttpRequestExecutor requestExecutor = new HttpRequestExecutor(client, true);

        if (!StringUtils.isNullOrEmpty(body)) {
            requestExecutor.setBody(body);
            client.setContentType("application/json");
        }
        try {
            String responseBody = new FrameDispatcher().sendRequest(requestExecutor, method);

            return new HttpResult(requestExecutor.getCookies(), responseBody);
        } finally {
            try {
                requestExecutor.releaseResources();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps the MFA type to an OKTA factor type and provider and returns the first matching
     * enrolled factor; an unknown MFA type matches nothing.
     */
    private MfaFactor findFactor(AuthState authState) {
        MfaFactor cur;
        String factorType = "", provider = "";
        if (StringUtils.equalsIgnoreCase(mfaType, "OktaVerify")) {
            factorType = "token:software:totp";
            provider = "OKTA";
        } else if (StringUtils.equalsIgnoreCase(mfaType, "GoogleAuthenticator")) {
            factorType = "token:software:totp";
            provider = "GOOGLE";
        } else if (StringUtils.equalsIgnoreCase(mfaType, "Email")) {
            factorType = "email";
            provider = "OKTA";
        } else if (StringUtils.equalsIgnoreCase(mfaType, "SMS")) {
            factorType = "sms";
            provider = "OKTA";
        }

        for (int i = 0; i < authState.factors.size(); i++) {
            cur = authState.factors.get(i);
            if (StringUtils.equalsIgnoreCase(factorType, cur.factorType) && StringUtils.equalsIgnoreCase(cur.provider, provider)) {
                return cur;
            }
        }

        return null;
    }

    private HttpRequest createClient() throws ODataException {
        HttpRequest client = ConfigLoader.createRequest((Connection2)config.getSettings());

        // json error related props
        Hashtable props = new Hashtable();
        // OKTA errors are read from errorSummary and errorCode, so error messages contain codes
        // such as E0000068.
        props.put("errormessagepath", new String[] { "/json/errorSummary" });
        props.put("errorcodepath", new String[] { "/json/errorCode" });
        client.setErrorPaths(props);

        // session token related props
        String[] sensitiveParams = new String[] { "sessionToken", "JSESSIONID", "stateToken", "X-UserToken", "deviceToken" };
        // These tokens are marked sensitive in both responses and URLs.
        StringUtils.addAll(client.getSensitiveResponseAttributes(), sensitiveParams);
        StringUtils.addAll(client.getSensitiveUrlParams(), sensitiveParams);
        // Redirects are followed; the cookies each response sets are kept by the request executor
        // (read back through HttpResult).
        client.setMaxRedirects(10);
        return client;
    }
    // inner structure holds MFA factor
    final class MfaFactor {
        public final String provider;
        public final String factorType;
        public String verifyHref;

        public MfaFactor(String provider, String factorType, String verifyHref) {
            this.provider = provider;
            this.factorType = factorType;
            this.verifyHref = verifyHref;
        }
    }

    // inner structure holds Authn result
    final class AuthState {
        public final String stateToken;
        public final String sessionToken;
        public ArrayList<MfaFactor> factors;
        public Hashtable<String, String> policy;

        public AuthState(String stateToken, String sessionToken) {
            this.stateToken = stateToken;
            this.sessionToken = sessionToken;
            factors = new ArrayList<MfaFactor>();
            policy = new Hashtable<String, String>();
        }
    }

    // inner structure holds HTTP objects
    static final class HttpResult {
        public final Hashtable headers;
        public final String body;

        public HttpResult(Hashtable headers, String body) {
            this.headers = headers;
            this.body = body;
        }
    }

    // inner structure holds HTTP objects
    static final class SessionResult {
        public final HttpResult response;
        public final String sid;

        public SessionResult(HttpResult response, String sid) {
            this.response = response;
            this.sid = sid;
        }
    }
}
