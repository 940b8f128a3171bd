package LorbeVel;

import java.util.HashMap;

/**
 *StorageProvider for SharePoint
 *
 *
 */

class SharePointGraphProvider extends StorageProvider implements AuthenticatorFactory {

    public final static SharePointGraphProvider INSTANCE = new SharePointGraphProvider();

    private SharePointGraphProvider() {
        super("sharepoint graph", "spgraph://", false, false, false, false);
    }

    @Override
    public HashMap<String, String> getMetadata(String connection) throws ODataException {
        return RemotePaths.parseConnectionString(this, connection);
    }

    @Override
    public void write(SchemaAccess sa, ConfigSession c, Parameters p) throws ODataException {
        // SharepointUrl fills StorageBaseURL only when the base URL is empty, so an explicit base
        // URL wins.
        if (StringUtils.isEmpty(p.get("StorageBaseURL")) && !StringUtils.isEmpty(sa.getProperty("SharepointUrl")))
            p.put("StorageBaseURL", sa.getProperty("SharepointUrl"));

        PathUtils.validateStorageBaseUrl(p, "https://subdomain.sharepoint.com");
    }

    @Override
    protected RequestHandler2 createStorage(DataSession session, HttpResponseHandler2 l) throws ODataException {
        // Requests for this provider go through a SharePoint connector wrapped in a SOAP
        // connection.
        return new RecursiveListing(new SharePointConnector(session, l), session);
    }

    @Override
    public RequestHandler createAuthenticator(SchemaAccess sa, Parameters params) throws ODataException {
        return new SharePointAuthenticator();
    }

    static class SharePointAuthenticator implements RequestHandler, ConfigSelector {

        public static final Labeled2 NO_OP_HANDLER = DefaultLabeler.NONE;

        private SharePointAuthenticator() {
        }

        @Override
        public void handle(SchemaAccess sa, ConfigSession c, Parameters p) throws ODataException {
            AzureOAuthConfig oauthConfig = new AzureOAuthConfig();
            Parameters params = oauthConfig.authorize(c);
            // OAuth version 2.0 is forced and grant_type is copied to granttype before the
            // parameters are merged into p.
            params.put("oauthversion", "2.0");
            params.put("granttype", params.get("grant_type"));
            StringUtils.copyParameters(params, p, false);
        }

        @Override
        public void handleWithOptions(SchemaAccess sa, ConfigSession c, Parameters p, RequestConfigurer config) throws ODataException {
            // The connector is built without a session or listener only so that its inner
            // authorization item can be created.
            SharePointConnector connector = new SharePointConnector(null, null);
            c.addItemTo(connector.new ItemDataHandler(), p);
        }

        @Override
        public void handleRetry(SchemaAccess sa, ConfigSession c, Parameters p, RequestConfigurer config) throws ODataException {
            SharePointConnector connector = new SharePointConnector(null, null);
            c.addItemTo(connector.new ItemDataPostHandler(), p);
        }

        @Override
        public void handleFailure(SchemaAccess sa, ConfigSession c, Parameters p, RequestConfigurer config) throws ODataException {
            // A failure is handled the same way as a retry, by adding the refresh item.
            handleRetry(sa, c, p, config);
        }

        @Override
        public Labeled2 select(SchemaAccess sa, Parameters p) {
            // One shared label instance is returned for every schema and parameter set.
            return NO_OP_HANDLER;
        }
    }
}
