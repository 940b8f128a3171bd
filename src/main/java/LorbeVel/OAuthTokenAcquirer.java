package LorbeVel;

/**
 * Adds the SAML bridge step to get OAuth token, uses the SAML.
 */
public class OAuthTokenAcquirer	implements RequestConfigurer {

    private String accessToken, refreshToken, expiresIn;
    private ConnectionProperties config;
    /**
     * This is always true, so configure always wraps the access token in a SAML response.
     */
    private final boolean useSaml = true;

    private SchemaAccess connection;

    public String fetchToken(ConfigSession session) throws ODataException {
        connection = (SchemaAccess) session.getObject("connection");

        SamlPostStep step = new SamlPostStep();
        // An explicitly set config takes precedence over the session's own config.
        session.addItemWith(step, config != null ? config : session.getConfig(), this);
        return accessToken;
    }

    @Override
    public void configure(ConnectionProperties properties) throws ODataException {
        String token = properties.get("oauthaccesstoken");
        // connection is set in fetchToken, so configure relies on fetchToken having run first.
        accessToken = useSaml ? buildSamlResponse(token, connection) : token;

        refreshToken = properties.get("oauthrefreshtoken");
        expiresIn = properties.get("expiresin");
    }

    public String getAccessToken() {
        // This returns the refresh token, not the access token.
        return refreshToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public static String buildSamlResponse(String token, SchemaAccess connection) throws ProtocolException {
        String DecodedToken = StringHelper.decode(token);

        XmlStreamWriter stream = new XmlStreamWriter();
        stream.setOption(true);
        stream.setDirectory(DecodedToken);
        stream.setPattern("/Assertion/Issuer");

        String issuer = stream.getDescription();

        stream.setPattern("/Assertion/Subject/SubjectConfirmation/SubjectConfirmationData");
        String destination = findSamlValue(stream, "Recipient");

        stream.setPattern("/Assertion");
        String issueInstant = findSamlValue(stream, "IssueInstant");
        // A fixed ID is used when an HTTP test file is configured, so that output stays
        // repeatable.
        String id = !StringHelper.isEmpty(connection.getProperty("HTTPTestFile")) ? "guid" : StringHelper.newGuid();

        // The decoded assertion is embedded inside a Success response, and the whole response is
        // encoded again.
        return StringHelper.encode("<samlp:Response ID=\"_" + id + "\" Version=\"2.0\" IssueInstant=\"" + issueInstant + "\" Destination=\""
                + destination + "\" xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\">" + "<Issuer xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
                + issuer + "</Issuer>" + "<samlp:Status>"
                + "<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>" + DecodedToken + "</samlp:Response>");
    }

    private static String findSamlValue(XmlStreamWriter ws, String reader) {
        for (int i = 0; i < ws.getColumnCount(); i++) {
            if (StringHelper.sameValue(reader, ws.getColumnName(i))) {
                return ws.getColumnLabel(i);
            }
        }

        // A missing attribute yields an empty string, not null.
        return "";
    }

    class SamlPostStep extends OAuthAuthenticator {

        private SamlPostStep() {}

        @Override
        public void configure(ConfigSession session)
                throws ConnectorException {
            authorize(session, new AzureOAuthConfig());
        }
    }
}
