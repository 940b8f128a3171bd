package LorbeVel;

/**
 * Gets a SAML assertion from a WS-Trust endpoint, sending the IdP system user's credentials in a
 * SOAP UsernameToken.
 */
public class SamlTokenRequester
{
    private final String partnerId;
    private final String username;
    private final String password;
    private final String target;
    private final SettingsProvider connection;
    private final String authScheme;
    private final String clientCert;
    private final String clientCertType;
    private final String clientCertSubject;
    private final String clientCertPassword;
    
    public SamlTokenRequester(final SettingsProvider connection, final String target) throws ODataException {
        this.connection = connection;
        this.target = target;
        final SsoSettings sso = new SsoSettings(connection);
        this.partnerId = sso.getLoginUrl(SsoProvider.PING_FEDERATE);
        // Each value comes from the first of the listed settings that is set, so the direct
        // setting takes priority over the IdPSystem one.
        this.authScheme = sso.getFirstValue(new String[] { "authscheme", "IdPSystemScheme" });
        this.clientCert = sso.getFirstValue(new String[] { "SSLClientCert", "IdPSystemSSLClientCert" });
        this.clientCertType = sso.getFirstValue(new String[] { "SSLClientCertType", "IdPSystemSSLClientCertType" });
        this.clientCertSubject = sso.getFirstValue(new String[] { "SSLClientCertSubject", "IdPSystemSSLClientCertSubject" });
        this.clientCertPassword = sso.getFirstValue(new String[] { "SSLClientCertPassword", "IdPSystemSSLClientCertPassword" });
        this.username = sso.getSystemUserName();
        this.password = sso.getSystemPassword();
    }
    
    public String requestSamlAssertion(final ConfigSession schemaConfig) throws ODataException {
        String samlResponse = "";
        final String tokenType = "urn:oasis:names:tc:SAML:2.0:profiles:SSO:browser";
        final String[] timeStamps = getTimestamps();
        // With an HTTP test file set, the timestamps and message id are fixed so that the request
        // body always comes out the same.
        final boolean useLiveValues = StringUtils.isNullOrEmpty(this.connection.getSetting("HTTPTestFile"));
        // The numbered format arguments are used by position: 1 and 2 timestamps, 3 and 4
        // credentials, 5 and 7 target, 6 message id, 8 token type. Values are XML-escaped so they
        // cannot break the envelope.
        final String body = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">\n  <soap:Header>\n    <wsa:Action xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" wsu:Id=\"iF2x9uA9W1rO8zVxnV_6X4bWGckk\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</wsa:Action>\n    <wsa:MessageID>urn:uuid:%6$s</wsa:MessageID>\n    <wsa:To soap:mustUnderstand=\"1\">%7$s</wsa:To>\n    <wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" soap:mustUnderstand=\"1\">\n      <wsu:Timestamp xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" wsu:Id=\"iHHqo9RfGQqZXBhuXUxTZGZoEvlc\">\n        <wsu:Created>%1$sZ</wsu:Created>\n        <wsu:Expires>%2$sZ</wsu:Expires>\n      </wsu:Timestamp>\n      <wsse:UsernameToken xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" wsu:Id=\"iA7TPCWEdE5l38Q0z1SNSU8z_zSg\">\n        <wsse:Username>%3$s</wsse:Username>\n        <wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">%4$s</wsse:Password>\n      </wsse:UsernameToken>\n    </wsse:Security>\n  </soap:Header>\n  <soap:Body xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" wsu:Id=\"i8ZlrxQI7mKby70RpUUoo6JDA8rk\">\n    <wst:RequestSecurityToken xmlns:wst=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512/\">\n      <wst:TokenType>%8$s</wst:TokenType>\n      <wst:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</wst:RequestType>\n      <wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">\n        <wsa:EndpointReference xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">\n          <wsa:Address>%5$s</wsa:Address>\n        </wsa:EndpointReference>\n      </wsp:AppliesTo>\n      <wst:OnBehalfOf>\n        <wsse:SecurityTokenReference xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n          <wsse:Reference URI=\"#iA7TPCWEdE5l38Q0z1SNSU8z_zSg\" ValueType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#UsernameToken\" />\n        </wsse:SecurityTokenReference>\n      </wst:OnBehalfOf>\n    </wst:RequestSecurityToken>\n  </soap:Body>\n</soap:Envelope>", useLiveValues ? timeStamps[0] : "1970-01-01T00:00:00.000", useLiveValues ? timeStamps[1] : "1970-01-01T00:05:00.000", escapeXml(this.username), escapeXml(this.password), escapeXml(this.target), useLiveValues ? StringUtils.newGuid() : "00000000-0000-0000-0000-000000000000", escapeXml(this.target), tokenType);
        final HttpRequest httpRequest = ConfigLoader.createRequest((Connection2)this.connection.getSettings());
        httpRequest.setUrl(this.partnerId);
        httpRequest.setContentType("application/soap+xml");
        httpRequest.setMethod("POST");
        // Basic auth is sent only when the scheme is Basic; otherwise any authorization inherited
        // from the settings is cleared.
        if (StringUtils.equalsIgnoreCase(this.authScheme, "Basic")) {
            httpRequest.setAuthScheme("Basic");
            httpRequest.setAuthorization("Basic " + StringUtils.base64Encode(this.username + ":" + this.password));
        }
        else {
            httpRequest.setAuthScheme("None");
            httpRequest.setAuthorization(null);
        }
        if (!StringUtils.isNullOrEmpty(this.clientCert)) {
            httpRequest.setSslClientCert(this.clientCert);
            httpRequest.setSslClientCertPassword(this.clientCertPassword);
            // An empty certificate subject falls back to "*".
            httpRequest.setSslClientCertSubject(StringUtils.isNullOrEmpty(this.clientCertSubject) ? "*" : this.clientCertSubject);
            httpRequest.setSslClientCertType(this.clientCertType);
        }
        String responseText = null;
        try {
            responseText = this.sendRequest(body, httpRequest);
            final DbWrapper responseReader = new DbWrapper();
            responseReader.setDirectory(responseText);
            final String binaryTokenPath = "/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedSecurityToken/BinarySecurityToken";
            if (responseReader.isReserved(binaryTokenPath)) {
                responseReader.setPattern(binaryTokenPath);
                samlResponse = responseReader.getDescription();
            }
        }
        catch (Exception e) {
            String responseError = "";
            if (StringUtils.isNullOrEmpty(responseText)) {
                responseError = StringUtils.getErrorMessage(e);
            }
            else {
                final DbWrapper responseReader2 = new DbWrapper();
                responseReader2.setDirectory(responseText);
                final String responseCode = "/Envelope/Body/Fault/Code/Value";
                String responseMessage = "";
                if (responseReader2.isReserved(responseCode)) {
                    responseReader2.setPattern(responseCode);
                    responseMessage = "Code: " + responseReader2.getDescription();
                    final String faultReasonPath = "/Envelope/Body/Fault/Reason/Text";
                    responseReader2.setPattern(faultReasonPath);
                    responseMessage = responseMessage + ", Message:" + responseReader2.getDescription();
                }
                responseError = responseMessage;
            }
            throw SsoErrors.create(0, "Failed to get SAMLResponse Assertion: '{0}'", responseError);
        }
        // A reply without a BinarySecurityToken counts as a failure, with its own error code.
        if (StringUtils.isNullOrEmpty(samlResponse)) {
            throw SsoErrors.create(327685, "Failed to get SAMLResponse Assertion: 'Assertion is null.'", new Object[0]);
        }
        return samlResponse;
    }
    
    /**
     * Returns creation and expiry stamps, without a zone suffix, for the Timestamp header.
     */
    protected static String[] getTimestamps() {
        final String[] ret = new String[2];
        final DateTimeValue now = DateTimeValue.now();
        // expiry stamp, five minutes after creation like the fixed test values
        final long expiresTicks = now.getTicks() + 3000000000L;
        final DateTimeValue sentExpiration = new DateTimeValue(expiresTicks, true, false);
        // Both the creation and expiry stamps are converted to universal time.
        final DateTimeValue dtvCorrected = sentExpiration.toUniversalTime();
        ret[0] = now.toUniversalTime().format("yyyy-MM-dd'T'HH:mm:ss.fff");
        ret[1] = dtvCorrected.format("yyyy-MM-dd'T'HH:mm:ss.fff");
        return ret;
    }
    
    protected String sendRequest(final String request, final HttpRequest httpRequest) throws ODataException {
        final HttpRequestExecutor requestExecutor = new HttpRequestExecutor(httpRequest, false);
        try {
            requestExecutor.setBody(request);
            return new FrameDispatcher().sendRequest(requestExecutor, "POST");
        }
        finally {
            requestExecutor.releaseResources();
        }
    }
    
    private static String escapeXml(final String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
