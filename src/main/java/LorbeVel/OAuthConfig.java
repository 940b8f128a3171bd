package LorbeVel;

/**
 * OAuth configuration and authorization flow.
 */
public class OAuthConfig {

    // values
    public String callbackUrl = null;
    public String clientId = null;
    public String clientSecret = null;
    public String grantType = null;
    public String oauthVersion = null;
    public String authorizationUrl = null;
    public String accessTokenUrl = null;
    public String requestTokenUrl = null;
    public String refreshTokenUrl = null;
    public String tokenSuffix = null;
    public String tokenPrefix = null;
    public String prefix = OAuthHelper.defaultServerUrl;
    public String jwtCertificate = null;
    public boolean useCDataCallback = false;
    protected SettingsProvider configuration = null;

    /**
     * Perform the OAuth authorization flow and pass the result to the access token handler.
     */
    public void authorize(ConfigSession context, Parameters params) throws ConnectorException {

        // add push flag
        params.set("PushExtraOAuthParams", "false");

        // run with callback
        runWithCallback(context, params, new OAuthAccessTokenHandler());
    }
    /**
     * Perform the OAuth authorization flow and return the resulting records.
     */
    public Parameters[] authorizeAndGetRecords(ConfigSession context, Parameters params) throws ConnectorException {

        // add push flag
        params.set("PushExtraOAuthParams", "false");

        // run the auth and get records
        return authorizeAndFetch(context, params, new OAuthAccessTokenHandler());
    }

    /**
     * Perform the OAuth authorization flow using the request validator.
     */
    public void authorizeWebApp(ConfigSession context, Parameters params) throws ConnectorException {

        // add push flag
        params.set("PushExtraOAuthParams", "false");

        // run with callback
        authorizeWithGrant(context, params, new OAuthRequestValidator());
    }

    /**
     * Load settings from the connection.
     */
    protected void loadSettings(ConfigSession context, Parameters params)
            throws ConnectorException {

        // use the connection
        SchemaAccess connection = (SchemaAccess) context.getObject("connection");
        // An explicitly set configuration takes precedence over settings read from the connection.
        SettingsProvider settings = ((configuration != null) ? configuration : new DefaultConnectionSettings(connection));
        
        // Each field is overwritten only when the setting is non-empty, so earlier values survive
        // a blank setting.
        if(!StringUtils.isNullOrEmpty(settings.getSetting("OAuthVersion"))){
            oauthVersion = settings.getSetting("OAuthVersion");
        }
        if(!StringUtils.isNullOrEmpty(settings.getSetting("OAuthAuthorizationUrl"))){
            authorizationUrl = settings.getSetting("OAuthAuthorizationUrl");
        }
        if(!StringUtils.isNullOrEmpty(settings.getSetting("OAuthAccessTokenUrl"))){
            accessTokenUrl = settings.getSetting("OAuthAccessTokenUrl");
        }
        if(!StringUtils.isNullOrEmpty(settings.getSetting("OAuthRequestTokenUrl"))){
            requestTokenUrl = settings.getSetting("OAuthRequestTokenUrl");
        }
        if(!StringUtils.isNullOrEmpty(settings.getSetting("OAuthRefreshTokenURL"))){
            refreshTokenUrl = settings.getSetting("OAuthRefreshTokenURL");
        }

        // auth scheme
        if(!StringUtils.isNullOrEmpty(settings.getSetting("authscheme")) && (StringUtils.equalsIgnoreCase("AzurePassword", settings.getSetting("authscheme"))||StringUtils.equalsIgnoreCase("OAuthPassword", settings.getSetting("authscheme")))){
            grantType = "Password";
        }
        else if(!StringUtils.isNullOrEmpty(settings.getSetting("authscheme")) && StringUtils.equalsIgnoreCase("OAuthClient", settings.getSetting("authscheme"))){
            grantType = "Client";
        }
        else if(!StringUtils.isNullOrEmpty(settings.getSetting("authscheme")) && StringUtils.equalsIgnoreCase("OAuthImplicit", settings.getSetting("authscheme"))){
            grantType = "Implicit";
        }
        else if(!StringUtils.isNullOrEmpty(settings.getSetting("authscheme")) && StringUtils.equalsIgnoreCase("OAuthSAML1", settings.getSetting("authscheme"))){
            grantType = "SAML_1";
        }
        else if(!StringUtils.isNullOrEmpty(settings.getSetting("authscheme")) && StringUtils.equalsIgnoreCase("OAuthSAML2", settings.getSetting("authscheme"))){
            grantType = "SAML_2";
        }
        else if(!StringUtils.isNullOrEmpty(settings.getSetting("OAuthGrantType"))){
            grantType = settings.getSetting("OAuthGrantType");
        }
        if(!StringUtils.isNullOrEmpty(settings.getSetting("oauthjwtcert"))){
            jwtCertificate = settings.getSetting("oauthjwtcert");
        }
    }

    /**
     * Push settings to request.
     */
    protected void pushSettings(ConfigSession context, Parameters params)
            throws ConnectorException {

        // defaults
        params.set("version", oauthVersion);
        // The version is pushed under both "version" and "oauthversion".
        params.set("OAuthAuthorizationUrl", authorizationUrl);
        params.set("OAuthAccessTokenUrl", accessTokenUrl);
        params.set("oauthversion", oauthVersion);
        params.set("useCDataCallback", "" + useCDataCallback);

        // use the connection
        SchemaAccess connection = (SchemaAccess) context.getObject("connection");
        SettingsProvider settings = ((configuration != null) ? configuration : new DefaultConnectionSettings(connection));

        // add oauth2 props
        if(StringUtils.isEmpty(settings.getSettings())){
            OAuthHelper.applyOAuth2Params(settings, params, prefix);
        }
        else{
            OAuthHelper.applyOAuth2ParamsWithCallback(settings, params, tokenPrefix, tokenSuffix, prefix);
        }

        // client props
        clientId = params.get("client_id");
        clientSecret = params.get("client_secret");
        callbackUrl = params.get("callback_url");
        params.set("callbackurl", callbackUrl);

        // check other grant type sources
        if(!StringUtils.isNullOrEmpty(context.getProperty("granttype"))){
            grantType = context.getProperty("granttype");
        }
        else if(!StringUtils.isNullOrEmpty(params.get("granttype"))){
            grantType = params.get("granttype");
        }
    }

    /**
     * Validate the settings and invoke the handler with the parameters.
     */
    protected void authorizeWithGrant(ConfigSession context, Parameters params, Authenticator handler) 
    		throws ConnectorException {

        // load settings from user
        loadSettings(context, params);

        // push settings to parameters
        pushSettings(context, params);
        // This must run after pushSettings so the final grant type, including overrides, is
        // written.
        params.set("granttype", grantType);

        // checks
        if(!StringUtils.isNullOrEmpty(oauthVersion) && oauthVersion.equals("1.0") && StringUtils.isNullOrEmpty(requestTokenUrl)) {

            throw OAuthErrors.missingSetting("The OAuthRequestTokenURL must be specified when using OAuth version 1.0.");
        }

        if(StringUtils.isNullOrEmpty(accessTokenUrl)){

            throw OAuthErrors.missingSetting("The OAuthAccessTokenURL must be specified.");
        }

        // check for refresh token URL
        if(StringUtils.equalsIgnoreCase("REFRESH", grantType) && !StringUtils.isNullOrEmpty(refreshTokenUrl)) {


            // For refresh grants, the access token URL sent in params is replaced, but the field
            // is left unchanged.
            params.set("OAuthAccessTokenUrl", refreshTokenUrl);
        }

        // check for pre-existing credentials for oauth
        if(!StringUtils.isNullOrEmpty(context.getProperty("AuthToken"))) {

            params.set("AuthToken", context.getProperty("AuthToken"));
        }

        if(!StringUtils.isNullOrEmpty(context.getProperty("AuthSecret"))) {

            params.set("AuthSecret", context.getProperty("AuthSecret"));

        }

        if(!StringUtils.isNullOrEmpty(context.getProperty("OAuthVersion"))) {

            params.set("OAuthVersion", context.getProperty("OAuthVersion"));

        }

        // validate some credentials
        validateCredentials();

        // invoke callback
        context.addItemTo(handler, params);

    }

    /**
     * Invoke the callback
     */
    protected void runWithCallback(ConfigSession context, 
            Parameters params,
            Authenticator handler) throws ConnectorException {

        // prepare
        prepareAuthorization(context, params);

        // invoke callback
        context.addItemTo(handler, params);
    }

    /**
     * Prepare authorization
     */
    protected void prepareAuthorization(ConfigSession context, Parameters params)
            throws ConnectorException {

        // load settings from user
        loadSettings(context, params);

        // push settings to parameters
        pushSettings(context, params);
        params.set("granttype", grantType);

        // checks
        if(!StringUtils.isNullOrEmpty(oauthVersion) && oauthVersion.equals("1.0") && StringUtils.isNullOrEmpty(requestTokenUrl)) {

            throw OAuthErrors.missingSetting("The OAuthRequestTokenURL must be specified when using OAuth version 1.0.");
        }

        if(StringUtils.isNullOrEmpty(accessTokenUrl)){

            throw OAuthErrors.missingSetting("The OAuthAccessTokenURL must be specified.");
        }

        // check for refresh token URL
        if(StringUtils.equalsIgnoreCase("REFRESH", grantType) && !StringUtils.isNullOrEmpty(refreshTokenUrl)) {

            params.set("OAuthAccessTokenUrl", refreshTokenUrl);
        }

        // auth mode
        if(!StringUtils.isNullOrEmpty(context.getProperty("authmode"))) {

            // Any authmode other than "web", in any case, becomes "App".
            if(context.getProperty("authmode").toLowerCase().equals("web")) {

                params.set("authmode", "Web");

            } 
            else {

                params.set("authmode", "App");
            }
        }

        // verifier
        if(!StringUtils.isNullOrEmpty(context.getProperty("Verifier"))) {

            params.set("verifier", context.getProperty("Verifier"));
        }

        // check for pre-existing credentials for oauth
        if(!StringUtils.isNullOrEmpty(context.getProperty("AuthToken"))) {

            params.set("AuthToken", context.getProperty("AuthToken"));
        }

        if(!StringUtils.isNullOrEmpty(context.getProperty("AuthSecret"))) {

            params.set("AuthSecret", context.getProperty("AuthSecret"));
        }

        if(!StringUtils.isNullOrEmpty(context.getProperty("State"))) {

            params.set("State", context.getProperty("State"));

        }

        if(!StringUtils.isNullOrEmpty(context.getProperty("OAuthVersion"))) {

            params.set("OAuthVersion", context.getProperty("OAuthVersion"));

        }

        // validate some credentials
        validateCredentials();

    }

    /**
     * Authorize and fetch.
     */
    public Parameters[] authorizeAndFetch(ConfigSession context, 
            Parameters params,
            Authenticator handler) 
            throws ConnectorException {

        // do preparation of authorization
        prepareAuthorization(context, params);

        // invoke callback
        return context.listItems(handler, params);
    }

    /**
     * Validate credentials
     */
    protected void validateCredentials() throws ConnectorException {

        // Client id and secret are required unless a JWT certificate is set or the grant type is
        // password or SAML_1, compared without case.
        if(StringUtils.isNullOrEmpty(jwtCertificate) && 
                !StringUtils.equalsIgnoreCase(grantType, "PASSWORD") &&
                !StringUtils.equalsIgnoreCase(grantType, "SAML_1") && 
                (StringUtils.isNullOrEmpty(clientId) || 
                        StringUtils.isNullOrEmpty(clientSecret)) ) {

            throw OAuthErrors.missingCredentials("The OAuthClientId and OAuthClientSecret values must be specified.");
        }
    }

    /**
     * Setting delegate to use for OAuth configuration.
     */
    public void setConfiguration(SettingsProvider settings){

        this.configuration = settings;
    }

}
