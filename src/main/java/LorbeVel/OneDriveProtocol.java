package LorbeVel;

import java.util.HashMap;

class OneDriveProtocol extends StorageProvider implements AuthenticatorFactory {
    /**
     * Rejects paths containing any of * < > ? : |.
     */
    private static final RegexMatcher INVALID_CHARS = new RegexMatcher(".*[*<>?:|]+.*");
    public static final OneDriveProtocol INSTANCE = new OneDriveProtocol();

    static class OneDriveAuthorizer implements RequestHandler, ConfigSelector {
        public static final ConfigSelector INSTANCE = new DefaultLabeler();

        private OneDriveAuthorizer() {
        }

        public void handleWithOptions(SchemaAccess schemaAccess, ConfigSession session, Parameters parameters, RequestConfigurer requestConfigurer) throws ODataException {
            session.addItemWith(new OAuthLoginHandler(), parameters, requestConfigurer);
        }

        public void handleRetry(SchemaAccess schemaAccess, ConfigSession session, Parameters parameters, RequestConfigurer requestConfigurer) throws ODataException {
            session.addItemWith(new OAuthAccessTokenHandler(), parameters, requestConfigurer);
        }

        public void handleFailure(SchemaAccess schemaAccess, ConfigSession session, Parameters parameters, RequestConfigurer requestConfigurer) throws ODataException {
            // A failure is handled the same way as a retry, by requesting an access token.
            handleRetry(schemaAccess, session, parameters, requestConfigurer);
        }

        @Override // LorbeVel.ConfigSelector
        public Labeled2 select(SchemaAccess schemaAccess, Parameters parameters) throws ODataException {
            // Delegates to the static INSTANCE, which is a different class, so this does not
            // recurse.
            return INSTANCE.select(schemaAccess, parameters);
        }

        @Override // LorbeVel.RequestHandler
        public void handle(SchemaAccess schemaAccess, ConfigSession session, Parameters parameters) throws ODataException {
            OneDriveProtocol.INSTANCE.write(schemaAccess, session, parameters);
        }
    }

    private OneDriveProtocol() {
        super("onedrive", "onedrive://", false, false, false, false);
    }

    @Override // LorbeVel.StorageProvider
    public HashMap<String, String> getMetadata(String str) throws ODataException {
        String path = str.startsWith(getUriScheme()) ? str.substring(getUriScheme().length()) : str;
        if (!INVALID_CHARS.matches(path)) {
            return RemotePaths.parseConnectionString(this, str);
        }
        // Invalid characters throw with code 327683.
        throw ErrorFactory2.create(new DataSourceException.Builder().message("Invalid URI. Invalid character detected.").code(327683).build());
    }

    @Override // LorbeVel.StorageProvider
    public void write(SchemaAccess schemaAccess, ConfigSession session, Parameters parameters) throws ODataException {
        // Azure OAuth is run first. The OAuth version is set to 2.0 and grant_type is copied to
        // granttype before copying into parameters, with false passed to copyParameters.
        Parameters authorize = new AzureOAuthConfig().authorize(session);
        authorize.set("oauthversion", "2.0");
        authorize.set("granttype", authorize.get("grant_type"));
        StringUtils.copyParameters(authorize, parameters, false);
    }

    @Override // LorbeVel.StorageProvider
    protected RequestHandler2 createStorage(DataSession dataSession, HttpResponseHandler2 httpResponseHandler2) throws ODataException {
        // The OneDrive storage is wrapped with the session.
        return new DepthLimitedDelegate(new OneDriveStorage(dataSession, httpResponseHandler2), dataSession);
    }

    @Override // LorbeVel.AuthenticatorFactory
    public RequestHandler createAuthenticator(SchemaAccess schemaAccess, Parameters parameters) throws ODataException {
        // Each call returns a new authorizer.
        return new OneDriveAuthorizer();
    }
}
