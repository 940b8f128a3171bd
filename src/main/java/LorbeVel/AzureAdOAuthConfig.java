package LorbeVel;

/**
 * Azure AD OAuth settings that resolve authorize, token and admin-consent URLs from the tenant or
 * ADFS server. Every table holds a v1.0 endpoint at index 0, v2.0 at index 1 and ADFS at index 2.
 */
public class AzureAdOAuthConfig extends OAuthConfig
{
    /**
     * Azure AD OAuth endpoints
     */
    public static String[] authorizeEndpoints = { 
            "https://login.microsoftonline.com/{0}/oauth2/authorize", 
            "https://login.microsoftonline.com/{0}/oauth2/v2.0/authorize", 
            "{0}/adfs/oauth2/authorize" 
    }; 

    public static String[] tokenEndpoints = {
            "https://login.microsoftonline.com/{0}/oauth2/token", //v1.0 endpoint
            "https://login.microsoftonline.com/{0}/oauth2/v2.0/token", //v2.0 endpoint
            "{0}/adfs/oauth2/token" //adfs endpoint
    };

    public static String[] tokenEndpointsFallback = {
            "https://login.microsoftonline.com/{0}/oauth2/token", //v1.0 endpoint
            "https://login.microsoftonline.com/{0}/oauth2/v2.0/token", //v2.0 endpoint
            "{0}/adfs/oauth2/token" //adfs endpoint
    };

    public static String[] adminConsentEndpoints = {
            "https://login.microsoftonline.com/{0}/adminconsent", //The azure ad 1.0 endpoint
            "https://login.microsoftonline.com/{0}/v2.0/adminconsent"//the azure ad 2.0 endpoint
    };

    public static String adfsServerKey = "ADFSServer";
    public static String apiVersionKey = "ApiVersion";
    public static String includeNavigationPropertiesKey = "IncludeNavigationProperties";
    public static String azureTenantKey = "AzureTenant";
    public static String tenantKey = "Tenant";
    public static String useDeprecatedTenantKey = "UseDeprecatedTenant";
    
    public static String localhostUrl         = "http://localhost:33333";

    //parsed inputs from the user
    public String adfsServer = null;
    public String azureAdResource = null;
    /**
     * Defaults to the multi-tenant value, which client credential grants reject.
     */
    public String tenant = "common";
    public String scope = null;

    private boolean adminConsent = false;
    private String endpointVersion; //the 1.0 or 2.0 endpoint identifier

    private String authScheme;

    public AzureAdOAuthConfig( String azureAdResource, Parameters props ) throws ConnectorException
    {
        this.endpointVersion = props.get( "oauthendpointversion" );
        this.oauthVersion = "2.0";

        String azureEnv = StringUtils.defaultIfEmpty( props.get("AzureEnvironment"), "GLOBAL" );

        // The endpoint tables are static, so building any instance rewrites them for every
        // instance in the process for the chosen cloud environment.
        AzureAdOAuthConfig.authorizeEndpoints = new String[] {
                CloudEndpoints.authorizeUrl( azureEnv, "{0}", 1 ),
                CloudEndpoints.authorizeUrl( azureEnv, "{0}", 2 ),
                "{0}/adfs/oauth2/authorize"
        };

        AzureAdOAuthConfig.tokenEndpoints = new String[] {
                CloudEndpoints.tokenUrl( azureEnv, "{0}", 1 ),
                CloudEndpoints.tokenUrl( azureEnv, "{0}", 2 ),
                "{0}/adfs/oauth2/token"
        };

        AzureAdOAuthConfig.tokenEndpointsFallback = new String[] {
                CloudEndpoints.tokenUrl( azureEnv, "{0}", 1 ),
                CloudEndpoints.tokenUrl( azureEnv, "{0}", 2 ),
                "{0}/adfs/oauth2/token"
        };
        
        AzureAdOAuthConfig.adminConsentEndpoints = new String[] {
                CloudEndpoints.adminConsentUrl( azureEnv, "{0}", 1 ),
                CloudEndpoints.adminConsentUrl( azureEnv, "{0}", 2 )
        };

        // URLs are resolved here with the default tenant, and again after loadSettings has read
        // the real tenant.
        this.resolveEndpoints();

        setErrorPaths( props );

        // The v2.0 endpoint uses a scope, while v1.0 uses a resource.
        if( StringUtils.areEqual( this.endpointVersion, "2.0" ) )
            this.scope = props.get( "scope" );
        else
            this.azureAdResource = azureAdResource;
    }

    public static void setErrorPaths( Parameters props ) throws ConnectorException
    {
        if ( props.count( "errormessagepath" ) == 0 ) props.set( "errormessagepath", "/json/error_description" );
        if ( props.count( "errorcodepath" ) == 0 ) props.set( "errorcodepath", "/json/error_codes" );
    }

    @Override
    protected void loadSettings( final ConfigSession session, final Parameters props ) throws ConnectorException
    {
        final SchemaAccess app = (SchemaAccess)session.getObject( "connection" );
        SettingsProvider config = this.configuration != null ? this.configuration : new DefaultConnectionSettings( app );
        this.authScheme = config.getSetting( "authscheme" );

        if( !StringUtils.isNullOrEmpty( config.getSetting( "AzureADResource" ) ) )
            this.azureAdResource = config.getSetting( "AzureADResource" );

        // The deprecated Tenant setting wins unless UseDeprecatedTenant is set to false. After it
        // come AzureTenant from the settings, then from the properties; if all are empty the
        // current tenant is kept.
        boolean allowDeprecatedTenantInput = StringUtils.toBoolean( props.get( AzureAdOAuthConfig.useDeprecatedTenantKey ), true );
        if( !StringUtils.isNullOrEmpty( config.getSetting( AzureAdOAuthConfig.tenantKey ) ) && allowDeprecatedTenantInput )
            this.tenant = config.getSetting( AzureAdOAuthConfig.tenantKey );
        else if( !StringUtils.isNullOrEmpty( props.get( AzureAdOAuthConfig.tenantKey ) ) && allowDeprecatedTenantInput )
            this.tenant = props.get( AzureAdOAuthConfig.tenantKey );
        else if( !StringUtils.isNullOrEmpty( config.getSetting( AzureAdOAuthConfig.azureTenantKey ) ) )
            this.tenant = config.getSetting( AzureAdOAuthConfig.azureTenantKey );
        else if( !StringUtils.isNullOrEmpty( props.get( AzureAdOAuthConfig.azureTenantKey ) ) )
            this.tenant = props.get( AzureAdOAuthConfig.azureTenantKey );

        if( !StringUtils.isNullOrEmpty( config.getSetting(AzureAdOAuthConfig.adfsServerKey) ) )
            this.adfsServer = StringUtils.normalize( config.getSetting( AzureAdOAuthConfig.adfsServerKey), true );

        if( StringUtils.isNullOrEmpty( this.tenant ) == false )
        {
            //update the core endpoints used in the parent oauth class (e.g. auth url, refresh url, etc)
            this.resolveEndpoints();
        }

        super.loadSettings( session, props );
    }

    @Override
    protected void pushSettings( final ConfigSession session, final Parameters props ) throws ConnectorException
    {
        if( ( this.grantType == null ) && ( StringUtils.isNullOrEmpty( props.get( "granttype" ) ) == false ) )
            this.grantType = props.get( "granttype" );

        if( StringUtils.isNullOrEmpty( this.azureAdResource ) == false )
        {
            //user has input azuread resource
            props.set( "oauthparam:resource", this.azureAdResource );
            props.set( "param:resource", this.azureAdResource );
        }
        else if( ( StringUtils.isNullOrEmpty( this.scope ) == false )
               && ( StringUtils.areEqual( this.grantType, "PASSWORD" ) == false ) )
        {
            props.set( "oauthparam:scope", this.scope );
            props.set( "param:scope", this.scope );
        }

        //cache the scheme before the parent settings are pushed
        String authScheme = StringUtils.defaultIfEmpty( props.get( "authscheme" ), this.authScheme );

        super.pushSettings( session, props );

        if( StringUtils.areEqual( authScheme, "AzureADOpenID" ) ) //do NOT use the jwt library to sign the AAD token
            props.set( "oauth_use_jwt", "false" );

        props.set( "authscheme", "NONE" );

        if( ( this.grantType != null )
               && StringUtils.areEqual( this.grantType, "CLIENT" ) )
        {
            if( StringUtils.areEqual( this.endpointVersion, "2.0" ) )
            {
                //Appending /.default for https scopes
                if( StringUtils.isNullOrEmpty( this.scope ) == false 
                    && this.scope.contains( "/.default" ) == false
                    && this.scope.indexOf( "https://" ) > -1 )
                {
                    String[] scopes = StringUtils.split( this.scope, true, ' ' );
                    for( int i = 0; i < scopes.length; i++ )
                    {
                        if( scopes[i].indexOf( "https://" ) == 0 )
                        {
                            this.scope = "https://" + StringUtils.extractHost( scopes[i] ) + "/.default";

                            //push the scope to the input params
                            props.set( "oauthparam:scope", this.scope );
                            props.set( "param:scope", this.scope );
                            break;
                        }
                    }
                }
                
                props.set( "other_options", " " );
            }

            // Client credential grants need a concrete tenant, so the shared default is rejected.
            if( this.tenant.equals( "common" ) )
                throw new ConnectorException( "500", "When the client credential grant type, the Tenant must be specified!" );
        }

        // The service principal schemes force the client grant even after the checks above, so the
        // tenant check is skipped for them.
        if( StringUtils.areEqual( this.authScheme, "AzureServicePrincipal" ) 
            || StringUtils.areEqual( this.authScheme, "AzureServicePrincipalCert" ) )
        {
            //auto set the client_credential grant type when these auth schemes are provided
            this.grantType = "CLIENT";
            
            props.set( "other_options", " " );
            props.set( "grant_type", "client" );
        }
        else if( StringUtils.areEqual( this.authScheme, "AzurePassword" ) )
        {
            String grantType = "PASSWORD";
            String userGrantType = props.get( "GrantType" );  //user might want to use SAML_1 grant type                
            if( StringUtils.areEqual( userGrantType, "SAML_1" ) )
                grantType = userGrantType;
            this.grantType = grantType;
        }
        else if( ( this.grantType == null )
                    || adminConsent ) //Admin Consent connector property specified
        {
            this.grantType = "CODE";
            // The offline_access scope is appended only for the code grant and only when a scope
            // was given, without admin consent, and not already present.
            if( this.adminConsent
                    || StringUtils.isNullOrEmpty( this.scope )
                    || this.scope.contains( "offline_access" )
                )
                return; //continue to use the explicit scope specified

            //add offline_access to the scope
            this.scope += " offline_access";
            //push the scope to the input params
            props.set( "oauthparam:scope", this.scope );
            props.set( "param:scope", this.scope );
        }
    }

    @Override
    protected void validateCredentials() throws ConnectorException
    {
        //user does not have a certificate and is not using password grant
        if( (StringUtils.isNullOrEmpty( this.jwtCertificate ) == true)
                && !StringUtils.areEqual( this.grantType, "PASSWORD" )
                && !StringUtils.areEqual( this.grantType, "SAML_1" )
        )
        {
            boolean isPKCE = false;
            if( StringUtils.areEqual( "AzureADPKCE", this.authScheme ) )
                isPKCE = true;

            //abort when using pkce and the client id is missing
            if( isPKCE
                && (StringUtils.isNullOrEmpty( this.clientId ) == true)
            )
             throw ErrorFactory3.configError( "The OAuthClientId value must be specified." );

            //abort when not using pkce and the client id or secret is missing
            if( !isPKCE
                && 
                ( (StringUtils.isNullOrEmpty( this.clientId ) == true)
                || (StringUtils.isNullOrEmpty( this.clientSecret ) == true) )
            )
             throw ErrorFactory3.configError( "The OAuthClientId and OAuthClientSecret values must be specified." );
        }
    }

    private void resolveEndpoints()
    {
        // Maps the version text to a table index: "2.0" gives 1 and anything else 0. An ADFS
        // server overrides this with 2.
        int endpointVersionNumber = StringUtils.areEqual( this.endpointVersion, "2.0" ) ? 1 : 0;
        if( !StringUtils.isNullOrEmpty( this.adfsServer ) )
        {
            endpointVersionNumber = 2;
            if( !this.adfsServer.toLowerCase().startsWith( "http:" ) && !this.adfsServer.toLowerCase().startsWith( "https:" ) )
                this.adfsServer = "https://" + this.adfsServer;
            this.authorizationUrl = StringUtils.format( AzureAdOAuthConfig.authorizeEndpoints[endpointVersionNumber], new String[] { this.adfsServer } );
            this.accessTokenUrl   = StringUtils.format( AzureAdOAuthConfig.tokenEndpoints[endpointVersionNumber],     new String[] { this.adfsServer } );
            this.refreshTokenUrl  = StringUtils.format( AzureAdOAuthConfig.tokenEndpointsFallback[endpointVersionNumber], new String[] { this.adfsServer } );
        }
        else
        {
            // The admin-consent table has only two entries, so it is used only on the non-ADFS
            // path.
            this.authorizationUrl = this.adminConsent 
                ? StringUtils.format( AzureAdOAuthConfig.adminConsentEndpoints[endpointVersionNumber], new String[] { this.tenant } )
                : StringUtils.format( AzureAdOAuthConfig.authorizeEndpoints[endpointVersionNumber], new String[] { this.tenant } );

            this.accessTokenUrl   = StringUtils.format( AzureAdOAuthConfig.tokenEndpoints[endpointVersionNumber],       new String[] { this.tenant } );
            this.refreshTokenUrl  = StringUtils.format( AzureAdOAuthConfig.tokenEndpointsFallback[endpointVersionNumber],   new String[] { this.tenant } );
        }
    }
}
