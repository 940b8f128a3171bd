package LorbeVel;

/**
 * OpenID Connect (OIDC) authorization support for the Keycloak adapter. Builds the
 * authorization URL for the OAuth code flow, with or without OIDC.
 */
public class OidcAuthorizer implements Authenticator {
    @Override
    public void configure(ConfigSession context) throws ODataException {
        Connection2 connection = (Connection2)context.getObject("connection");
                
        // Make sure we have our Keycloak base URL set
        String baseUrl = connection.getProperty("KeycloakRealmURL");
        if (StringUtils.isEmpty(baseUrl)) {
            throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.OAUTH, 327683, "KeycloakRealmURL"));
        }
        
        // Check whether we're using OIDC, which requires the "openid" scope.
        boolean useOId = StringUtils.toBoolean(context.getProperty("UseOidcFlow"), false);
        connection.log(3, LogCategory.AUTH, "(GetOAuthAuthorizationURL) Using OIDC Flow: " + StringUtils.booleanToString(useOId));
        
        // Verify the client ID is set
        String clientId = connection.getProperty("oauthclientid");
        if (StringUtils.isEmpty(clientId)) {
            throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.OAUTH, 327683,
                           "'OAuthClientId' and 'OAuthClientSecret' are needed to initiate OAuth."));
        }

        
        // Check whether any scopes were specified
        String scopes = StringUtils.firstNonEmpty(connection.getProperty("scope"), context.getProperty("scope"));

        // With OIDC the "openid" scope must be included. Adjust accordingly.
        if (useOId) {
            // Check if we have any scopes - if not, add openid
            if (StringUtils.isEmpty(scopes)) {
                scopes = "openid";
            }
            else {
                // Make sure openid is one of the specified scopes
                if (StringUtils.equalsText(StringUtils.split(scopes, " "), "openid", false) == false)
                    scopes += " openid";
            }
        }
        
        // Get the authorization URL from the Keycloak realm
        String authorizationUrl = "";
        OpenIdConfigFetcher fetcher = new OpenIdConfigFetcher(connection, baseUrl);
        try {
            PreparedOidcResource oIdResource = fetcher.fetch();
            authorizationUrl = oIdResource.authorizationUrl;
        }
        catch (ODataException e) {
            // Fall back to the default Keycloak authorization endpoint
            if (StringUtils.endsWith(baseUrl, "/", false) == false)
                baseUrl += "/";
            authorizationUrl = baseUrl + "protocol/openid-connect/auth";
        }

        // Set up OAuth builder with our scopes and properties relevant to OIDC
        OAuthBuilder builder = OAuthBuilder.create(context);
        
        // Set OAuth 2.0 version
        builder.setVersion("2.0");
        builder.setAuthorizationUrl(authorizationUrl);
        
        // Set Callback URL if it hasn't already been set
        if (StringUtils.isEmpty(builder.getRedirectUrl())) {
            builder.setRedirectUrl(connection.getProperty("CallbackUrl"));    
        }
        
        // Specify client/app ID
        builder.setClientId(clientId);
              
        // Specify the authorization code flow
        builder.setResponseType("code");
        
        // Set the scopes if we have any
        if (!StringUtils.isEmpty(scopes))
            builder.getExtraParams().put("scope", scopes);
        
        // Save the OAuth URL properties ...
        context.setProperty("URL", OAuthFlows.buildSignedUrl(builder, context, true));
        context.save();
    }

    @Override
    public String getAuthUrl() {
        // Always empty; the URL is passed back through the context property instead.
        return "";
    }
}
