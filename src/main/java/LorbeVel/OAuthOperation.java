package LorbeVel;

/**
 * Runs the OAuth operation for a connection, choosing the handler from the resolved storage type.
 */
public class OAuthOperation implements AuthUrlAware, RequestConfigurer {
    private ConfigSession context;
    
    /**
     * Configure request and save the session.
     * 
     * @param cfg The request parameters.
     * @throws ConnectorException If an error occurs.
     */
    @Override
    public void configure(ConnectionProperties cfg) throws ConnectorException
    {
        OAuthHelper.migrateLegacyAuthParams(cfg);
        // context is set only in execute, so calling configure first fails.
        context.save();
    }

    /**
     * Get the operation name.
     * 
     * @return The operation name.
     */
    @Override
    public String getAuthUrl() 
    {
        return "";
    }

    /**
     * Run the operation.
     * 
     * @param ctx The session.
     * @throws ConnectorException If an error occurs.
     */
    @Override
    public void configure(ConfigSession ctx) throws ConnectorException 
    {
        // get parameters
        context = ctx;
        SchemaAccess ob = (SchemaAccess)context.getObject("connection");
        String dataSrc = StorageTypes.resolveDataSource(ob, context.getConfig());
        StorageTypes.validateUri(ob, ctx.getConfig(), dataSrc);
        StorageProvider st = StorageTypes.resolveStorageType(ob, ctx.getConfig());
        Parameters cfg = ctx.getRootConfig();
        // Session settings are copied into the root configuration before the storage type is
        // stored on it.
        StringUtils.copyProperties(ctx.getConfig(), cfg, false);
        StorageTypes.setStorageType(cfg, st);
        String inv = ctx.getProperty("operation");
        RequestHandler rh = null;
        if ( st instanceof AuthenticatorFactory ){
            rh = ((AuthenticatorFactory)st).createAuthenticator(ob, cfg);
        } else { // Use default handler
            rh = new DefaultHandler();
        }
        
        // The handler first applies connection settings, then acts on the operation named by the
        // "operation" property.
        rh.handle(ob, ctx, cfg);
        
        if ( StringUtils.equalsIgnoreCase(inv, "GetOAuthAuthorizationURL") ){
            rh.handleWithOptions(ob, ctx, cfg, this);
        } else if ( StringUtils.equalsIgnoreCase(inv, "RefreshOAuthAccessToken") ){
            rh.handleFailure(ob, ctx, cfg, this);
        } else {
            // Any operation other than the two named ones takes the access-token path.
            rh.handleRetry(ob, ctx, cfg, this);
        }
    }
    
    /**
     * Default authentication handler class.
     */
    public static class DefaultHandler implements RequestHandler {

        /**
         * Handle the call
         * 
         * @param cs The connection properties.
         * @param ss The session.
         * @param cfg The root configuration.
         * @throws ConnectorException If there is a problem
         */
        @Override
        public void handle(SchemaAccess cs, ConfigSession ss, Parameters cfg) 
            throws ConnectorException
        {
            ConnectionDefaults.apply(cfg, cs);
        }
        
        @Override
        public void handleWithOptions(SchemaAccess cs, ConfigSession ss, Parameters cfg, RequestConfigurer rc)
            throws ConnectorException
        {
            ss.addItemTo(new OAuthRequestValidator(), cfg);
        }

        @Override
        public void handleRetry(SchemaAccess ob, ConfigSession ctx, Parameters cfg, RequestConfigurer cnf)
            throws ConnectorException 
        {
            // A grant_type of "REFRESH" is also copied to GrantType; any other value leaves it
            // unchanged.
            if ( !StringUtils.isEmpty(cfg
                .get("grant_type")) ){
                if ( cfg.get("grant_type").equals("REFRESH") )
                {
                    cfg.set( "GrantType", "REFRESH" );
                }
            }
            ctx.addItemTo(new OAuthAccessTokenHandler(), cfg);
        }
        
        @Override
        public void handleFailure(SchemaAccess ob, ConfigSession ctx, Parameters cfg, RequestConfigurer cnf) 
            throws ConnectorException
        {
            // A refresh uses the same path as an access-token request.
            handleRetry(ob, ctx, cfg, cnf);
        }
    }
}
