package LorbeVel;

public class OAuthAuthenticator implements AuthUrlAware {

	public void authorize(CredentialsContext credentialsContext, AzureOAuthConfig oauthConfig) throws ConnectorException {
	    ConnectionProperties rootConfig = oauthConfig.authorize(credentialsContext);
        ConfigSource cs = (ConfigSource) credentialsContext.getObject("connection");

        String authUrl = getAuthUrlFor(cs, oauthConfig);
        authorizeInternal(credentialsContext, oauthConfig, rootConfig, new ConfigSourceSettings(cs), authUrl, true);
    }

    /**
     * Returns null in setup mode, and otherwise the first record's OAuthAccessToken. Without a
     * token, or when a required tenant is missing, a ConnectorException is thrown. AzureMSI skips
     * every OAuth setting and goes to the managed identity request.
     */
    public String authorizeInternal(CredentialsContext credentialsContext, AzureOAuthConfig oauthConfig, ConnectionProperties rootConfig, ConnectionSettings connectionSettings, String resourceUrl, boolean setup) throws ConnectorException {
        String authScheme = connectionSettings.getSetting("authscheme");
        if (!StringUtils.equalsIgnoreCase(authScheme, "AzureMSI")) {
            if ((StringUtils.equalsIgnoreCase("AzureServicePrincipal", authScheme) || StringUtils.equalsIgnoreCase("AzureServicePrincipalCert", authScheme)) && StringUtils.isNullOrEmpty(connectionSettings.getSetting(AzureAdOAuthConfig.azureTenantKey))) {
                throw ExceptionWrapper.create(new ErrorBuilder.Builder().setFormattedMessage("When connecting with {0} Authentication, the {1} must be specified!", authScheme, AzureAdOAuthConfig.azureTenantKey).setCategory(ErrorCode.OAUTH).setCode(196611).build());
            } else {
                // GrantType on the root config wins; the OAuthGrantType setting is only the
                // fallback when it is empty.
                String grantType = rootConfig.getProperty("GrantType");
                if (StringUtils.isNullOrEmpty(grantType)) {
                    grantType = connectionSettings.getSetting("OAuthGrantType");
                }

                // A prompt parameter is sent for every grant except REFRESH and defaults to
                // select_account, lower-cased before it is stored.
                if (!StringUtils.equalsIgnoreCase(grantType, "REFRESH")) {
                    String promptMode = rootConfig.getProperty("prompt");
                    if (StringUtils.isNullOrEmpty(promptMode)) {
                        promptMode = "select_account";
                    }

                    rootConfig.setProperty("param:prompt", promptMode.toLowerCase());
                }

                if (StringUtils.equalsIgnoreCase(grantType, "CLIENT") && StringUtils.isNullOrEmpty(connectionSettings.getSetting(AzureAdOAuthConfig.azureTenantKey))) {
                    throw ExceptionWrapper.create(new ErrorBuilder.Builder().setFormattedMessage("When using CLIENT OAuthGrantType, the {0} must be specified!", new Object[]{AzureAdOAuthConfig.azureTenantKey}).setCategory(ErrorCode.OAUTH).setCode(196611).build());
                } else {
                    AzureAdOAuthConfig adOauthConfig = new AzureAdOAuthConfig(resourceUrl, rootConfig);
                    if (!StringUtils.isNullOrEmpty(grantType) && (StringUtils.equalsIgnoreCase(grantType, "CLIENT") || StringUtils.equalsIgnoreCase(grantType, "SAML_1") || StringUtils.equalsIgnoreCase(grantType, "password"))) {
                        // For SAML_1 and password grants with no client id in either source, the
                        // resource URL from oauthConfig is used as the client id.
                        if ((StringUtils.equalsIgnoreCase(grantType, "SAML_1") || StringUtils.equalsIgnoreCase(grantType, "password")) && StringUtils.isNullOrEmpty(rootConfig.getProperty("oauthclientid")) && StringUtils.isNullOrEmpty(connectionSettings.getSetting("oauthclientid"))) {
                            rootConfig.setProperty("oauthclientid", oauthConfig.getResourceUrl());
                        }
                    } else if (!StringUtils.isEmpty(connectionSettings.getSettings())) {
                        adOauthConfig.tokenPrefix = oauthConfig.getBaseUrl();
                        adOauthConfig.tokenSuffix = oauthConfig.getLoginUrl();
                    }

                    // iscdataapp takes precedence; UseCDataCallback is read only as its default,
                    // and false applies when neither is set.
                    adOauthConfig.useCDataCallback = StringUtils.toBoolean(rootConfig.getProperty("iscdataapp"), StringUtils.toBoolean(rootConfig.getProperty("UseCDataCallback"), false));
                    if (StringUtils.equalsIgnoreCase(grantType, "SAML_1")) {
                        if (StringUtils.isNullOrEmpty(rootConfig.getProperty("user")) && !StringUtils.isNullOrEmpty(connectionSettings.getSetting("user"))) {
                            rootConfig.setProperty("user", connectionSettings.getSetting("user"));
                        }

                        if (StringUtils.isNullOrEmpty(rootConfig.getProperty("password")) && !StringUtils.isNullOrEmpty(connectionSettings.getSetting("password"))) {
                            rootConfig.setProperty("password", connectionSettings.getSetting("password"));
                        }

                        // The WS-Trust assertion is encoded and stored as the verifier; an empty
                        // assertion stops the flow with code 196612.
                        String autenticationToken = WsTrustClient.getAssertion(rootConfig, rootConfig, connectionSettings.getSettings());
                        if (StringUtils.isNullOrEmpty(autenticationToken)) {
                            throw ExceptionWrapper.create(new ErrorBuilder.Builder().setMessage("Failed to get ws-trust assertion.").setCategory(ErrorCode.OAUTH).setCode(196612).build());
                        }

                        autenticationToken = StringUtils.encode(autenticationToken);
                        rootConfig.setProperty("verifier", autenticationToken);
                    }

                    rootConfig.setProperty("OAuthJWTNotBeforeTime", connectionSettings.getSetting("OAuthJWTNotBeforeTime"));
                    rootConfig.setProperty("OAuthJWTIssuedAt", connectionSettings.getSetting("OAuthJWTIssuedAt"));
                    rootConfig.setProperty("OAuthJWTExpiration", connectionSettings.getSetting("OAuthJWTExpiration"));
                    // Because && binds tighter than ||, the certificate check applies only to the
                    // listed scheme group; OAUTHJWT and AzureServicePrincipalCert always get JWT
                    // parameters.
                    if (StringUtils.equalsIgnoreCase(authScheme, "OAUTHJWT") || StringUtils.equalsIgnoreCase(authScheme, "AzureServicePrincipalCert") || StringUtils.contains(new String[]{"AzureServicePrincipal", "AzureAd", "oauth", "auto", "AzureADOpenID"}, authScheme) && !StringUtils.isNullOrEmpty(connectionSettings.getSetting("oauthjwtcert"))) {
                        applyJwtParams(connectionSettings.getSettings(), rootConfig);
                    }

                    // Setup only registers authorization and returns; the token request runs only
                    // when setup is false, after the connection settings are applied.
                    if (setup) {
                        // in setup, stop here
                        adOauthConfig.authorize(credentialsContext, rootConfig);

                        return null;
                    } else {
                        adOauthConfig.setConfiguration(connectionSettings);
                    }

                    ConnectionProperties[] res = adOauthConfig.authorizeAndGetRecords(credentialsContext, rootConfig);
                    if (res.length > 0) {
                        return res[0].getProperty("OAuthAccessToken");
                    } else {
                        throw ExceptionWrapper.create(new ErrorBuilder.Builder().setMessage("Unable to retrieve access token.").setCategory(ErrorCode.OAUTH).setCode(196612).build());
                    }
                }
            }
        } else {
            rootConfig.setProperty("Resource", resourceUrl);

            if (setup) {
                credentialsContext.addItemTo(new ManagedIdentityRequest(), rootConfig);

                return null;
            } else {
                ConnectionProperties[] res = credentialsContext.listItems(new ManagedIdentityRequest(), rootConfig);
                if (res.length > 0) {
                    return res[0].getProperty("OAuthAccessToken");
                } else {
                    throw ExceptionWrapper.create(new ErrorBuilder.Builder().setMessage("Unable to retrieve access token.").setCategory(ErrorCode.OAUTH).setCode(196612).build());
                }
            }
        }
    }

	public String authorizeFromSettings(ConnectionSettings connectionSettings, CredentialsContext credentialsContext) throws ConnectorException {
        ConnectionProperties rootConfig = credentialsContext.getRootConfig();

        AzureOAuthConfig oauthConfig = new AzureOAuthConfig();
        oauthConfig.applyAzureSettings(credentialsContext, rootConfig, connectionSettings);

        String resourceUrl = connectionSettings.getSetting("AzureResource");
        return authorizeInternal(credentialsContext, oauthConfig, rootConfig, connectionSettings, resourceUrl, false);
	}

    /**
     * Fills the root config with the RS256 client-assertion parameters, with issuer, sub and
     * client_id all taken from OAuthJWTIssuer or else oauthclientid. Any failure is a
     * ConnectorException, and a missing AzureTenant always throws.
     */
    private static void applyJwtParams(ConfigSource cs, ConnectionProperties rootConfig) throws ConnectorException {
        String clientId = StringUtils.coalesce(cs.get("OAuthJWTIssuer"), cs.get("oauthclientid"));
        String authScheme = cs.get("authscheme");
        boolean isTest = !StringUtils.isNullOrEmpty(cs.get("HTTPTestFile")) || !StringUtils.isNullOrEmpty(cs.get("GenerateHTTPTestFile"));
        rootConfig.setProperty("jwt_signature_algorithm", "RS256");
        rootConfig.setProperty("jwt_extraHeaderParams", "x5t");
        String assertion = AzureOAuthConfig.buildJwtAssertion(cs);
        rootConfig.setProperty("jwt_extraHeaderParamsValue", assertion);
        String nbf = null;
        // Test mode reuses the configured not-before time and a fixed jti so generated requests
        // stay reproducible; otherwise the current Unix time and a new GUID are used.
        if (isTest) {
            nbf = rootConfig.getProperty("OAuthJWTNotBeforeTime");
        } else {
            nbf = DateTimeValue.now().toUnixTime() + "";
        }

        // Claim names and values are paired by index 0..2 (nbf, jti, sub), so both indexed lists
        // must be written with matching positions.
        rootConfig.setIndexedProperty("jwt_extraClaimParams", "nbf", 0);
        rootConfig.setIndexedProperty("jwt_extraClaimParamsValue", nbf, 0);
        String jti = null;
        if (isTest) {
            jti = "offline-test-guid";
        } else {
            jti = StringUtils.newGuid();
        }

        rootConfig.setIndexedProperty("jwt_extraClaimParams", "jti", 1);
        rootConfig.setIndexedProperty("jwt_extraClaimParamsValue", jti, 1);
        rootConfig.setIndexedProperty("jwt_extraClaimParams", "sub", 2);
        rootConfig.setIndexedProperty("jwt_extraClaimParamsValue", clientId, 2);
        rootConfig.setProperty("jwt_assertion_name", "client_assertion");
        String sub = StringUtils.coalesce(cs.get("OAuthJWTSubject"), "*");
        rootConfig.setProperty("jwt_cert_subject", sub);
        rootConfig.setProperty("jwt_issuer", clientId);
        rootConfig.setProperty("param:client_id", clientId);
        rootConfig.setProperty("param:client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
        String grantType = StringUtils.coalesce(rootConfig.getProperty("GrantType"), cs.get("oauthgranttype"));
        // client_credentials applies to the CLIENT grant or to the service principal/JWT schemes;
        // CODE grants or the AzureAD scheme with a certificate are rejected with code 327683.
        if (!StringUtils.equalsIgnoreCase(grantType, "CLIENT") && !StringUtils.contains(new String[]{"AzureServicePrincipal", "AzureServicePrincipalCert", "OAuthJWT"}, authScheme)) {
            if (StringUtils.equalsIgnoreCase(grantType, "CODE") || StringUtils.equalsIgnoreCase(authScheme, "AzureAD")) {
                throw ExceptionWrapper.create(new ErrorBuilder.Builder().setMessage("Azure AD certificate authentication is not supported for Authorization Code grant type. Set AuthScheme to AzureServicePrincipalCert to use certificate authentication with the Client Credentials grant type.").setCategory(ErrorCode.OAUTH).setCode(327683).build());
            }
        } else {
            rootConfig.setProperty("param:grant_type", "client_credentials");
        }

        String tenantValue = cs.get(AzureAdOAuthConfig.azureTenantKey);
        if (StringUtils.isNullOrEmpty(tenantValue)) {
            throw ExceptionWrapper.create(new ErrorBuilder.Builder().setMessage("When connecting with Azure AD Certificate Authentication, the AzureTenant must be specified!").setCategory(ErrorCode.OAUTH).setCode(196611).build());
        } else {
            String environment = StringUtils.coalesce(cs.get("AzureEnvironment"), "GLOBAL");
            // The token endpoint version is 2 only for an exact "2.0" (any case); everything else
            // uses version 1.
            int version = StringUtils.equalsIgnoreCase(rootConfig.getProperty("OAuthEndpointVersion"), "2.0") ? 2 : 1;
            String tokenUrl = CloudEndpoints.tokenUrl(environment, tenantValue, version);
            rootConfig.setProperty("jwt_audience", tokenUrl);
        }
    }

    public String getAuthUrlFor(ConfigSource cs, AzureOAuthConfig oauthConfig) {
	    return oauthConfig.getAuthUrl();
	}

    @Override
    public void initialize(CredentialsContext credentialsContext) throws ConnectorException {
    }

    @Override
    public String getAuthUrl() {
        return "";
    }
}
