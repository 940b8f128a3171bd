package LorbeVel;

/**
 * OAuth authenticator that prepares token requests and handles connection callbacks.
 */
public class OAuthAuthenticator extends AzureOAuthConfig implements ProtocolListener, Authenticator {

  /**
   * Handler for received certificates
   */
  public RowWriter authSettings = DefaultRowWriter.INSTANCE;

  /**
   * User object
   */
  public Object userData = null;

  /**
   * Cached bytes
   */
  protected byte[] cachedBytes = null;

  /**
   * Request object
   */
  protected Parameters request = null;

  /**
   * @see ConfigSession
   */
  protected ConfigSession config = null;

  /**
   * @see Connection2
   */
  protected Connection2 connection;

  /**
   * Default constructor
   */
  public OAuthAuthenticator() {
    super();
  }

  /**
   * 
   * @param settingValue the value passed to the base configuration
   */
  public OAuthAuthenticator(String settingValue) {
    super(settingValue);
  }

  /**
   * Prepares an access token request depending on the settings of the provided config object.
   * 
   * @param config the config session instance
   * @return the request parameters
   * @throws ODataException
   */
  @Override
  public Parameters authorize(ConfigSession config) throws ODataException {
    Parameters request = super.authorize(config);
    SchemaAccess connection = (SchemaAccess) config.getObject("connection");
    // These two request values are always set, whichever scope rule applies below.
    request.set("useCDataCallback", "true");
    request.set("oauthendpointversion", "2.0");
    // The admin flag is set only when authUrl equals "AdminAuthURL", ignoring case.
    boolean admin = StringUtils.equalsIgnoreCase(authUrl, "AdminAuthURL");
    // The scope set on the config takes precedence over the connection's scope; an empty value
    // falls through to the next.
    String scope = StringUtils.firstNonEmpty(config.getProperty("scope"), connection.get("scope"));

    // An explicit scope is used as given, except in admin mode.
    if (!admin && !StringUtils.isEmpty(scope)) {
      request.set("scope", scope);
    } else {
      if (isServicePrincipalScheme(connection)) {
        // For a service principal scheme the scope is the base URL plus ".default", even when a
        // scope was set.
        request.set("scope", baseUrl + ".default");
      } else if (StringUtils.isEmpty(config.getProperty("scope")) && admin) {
        // In admin mode with no config scope, the scope becomes the base URL plus
        // "files.readwrite.all".
        request.set("scope", baseUrl + "files.readwrite.all");
      } else if (StringUtils.isEmpty(config.getProperty("scope"))
          && StringUtils.isEmpty(request.get("verifier"))
          && !StringUtils.equalsIgnoreCase(request.get("granttype"), "REFRESH")) {
        // The offline_access scope is added only on a first request: no verifier and a grant type
        // other than REFRESH. Otherwise no scope is set.
        request.set("scope", "offline_access " + baseUrl + ".default");
      }
    }
    return request;
  }

  /**
   * Gets the base URL
   * 
   * @return the base URL
   */
  @Override
  public String getAuthUrl() {
    return baseUrl;
  }

  /**
   * Checks the received certificate and passes it to the handler
   * 
   * @param code the certificate data
   * @param result the second value
   * @param type the third value
   * @param outb the status text
   * @param outbpos the accept flag
   */
  @Override
  public void handleBlob(byte[] code, String result, String type, String outb, boolean[] outbpos) {
    // If the handler is enabled or the certificate is already accepted, it is validated against
    // the configured sslcert; a validation failure clears the accept flag.
    if (authSettings.isSupported() || outbpos[0]) {
      try {
        boolean flag = outbpos[0];
        if (!ScriptFunctionBase.checkCertificate(config, outb, code, flag))
          outbpos[0] = false;
      } catch (Exception ex) {
        outbpos[0] = false;
      }
    } else {
      try {
        // Otherwise the accept decision is made here, and the certificate bytes are cached; if
        // acceptance throws, the flag keeps its earlier value.
        outbpos[0] = ScriptFunctionBase.checkCertificate(config, outb, code, outbpos[0]);
        cachedBytes = code;
      } catch (Exception ex) {
      }
    }
    try {
      // The handler is always called last, with the final accept flag; its failures are ignored.
      authSettings.validate((Logger4) config.getObject("logger"), code, userData, outbpos);
    } catch (Exception ex) {
    }
  }

  /**
   * Not used
   * 
   * @param code Code
   */
  @Override
  public void handleCode(int code) {
    // Not used
  }

  /**
   * Not used
   * 
   * @param code Code
   * @param result ResultText
   */
  @Override
  public void handleCodeMessage(int code, String result) {
    // Not used
  }

  /**
   * Not used
   * 
   * @param code Code
   * @param currTotal CurrTotal
   * @param total Total
   */
  @Override
  public void handleRange(int code, int currTotal, boolean[] total) {
    // Not used
  }

  /**
   * Not used
   * 
   * @param code Code
   * @param result ResultText
   */
  @Override
  public void handlePair(String code, String result) {
    // Not used
  }

  /**
   * Writes the text to the connection logger, if a connection is set
   * 
   * @param code Code
   * @param result ResultText
   * @param inb the text to log
   */
  @Override
  public void handleTriple(int code, String result, String inb) {
    // Without a connection, the text is dropped.
    if (connection != null) {
      connection.getLogger().log(
        mapCode(connection
            .getLogLevel()), LogCategory.CONNECTION.withName(connection.getName()),
          inb);
    }
  }

  /**
   * Not used
   * 
   * @param code Code
   * @param currTotal CurrTotal
   * @param total Total
   * @param result Result
   */
  @Override
  public void handleTimed(int code, long currTotal, long total, int result) {
    // Not used
  }

  /**
   * Writes the text to the connection logger
   * 
   * @param code the text
   */
  @Override
  public void handleText(String code) {
    // Unlike handleTriple, this does not check for a missing connection.
    ScriptFunctionBase.logSslStatus(connection.getLogger(), LogCategory.TEXT, connection.getName(), code);
  }

  /**
   * Not used
   * 
   * @param code Code
   */
  @Override
  public void handleEnd(int code) {
    // Not used
  }

  /**
   * Not used
   * 
   * @param code Code
   * @param dataLen DataLen
   * @param dataOffset DataOffset
   * @param dataBuffer DataBuffer
   */
  @Override
  public void handleBinary(int code, long dataLen, int dataOffset, byte[] dataBuffer) {
    // Not used
  }

  /**
   * Maps a level value: 1 or less to 0, 2 to 1, 3 to 2 and anything else to 3.
   * 
   * @param value input value
   * @return output value
   */
  private static int mapCode(int value) {
    // For example, level 2 maps to 1, and levels 0 and -5 both map to 0.
    return value <= 1 ? 0 : value == 2 ? 1 : value == 3 ? 2 : 3;
  }

	public void authorize(ConfigSession credentialsContext, AzureOAuthConfig oauthConfig) throws ConnectorException {
	    Parameters rootConfig = oauthConfig.authorize(credentialsContext);
        SchemaAccess cs = (SchemaAccess) credentialsContext.getObject("connection");

        String authUrl = getAuthUrlFor(cs, oauthConfig);
        authorizeInternal(credentialsContext, oauthConfig, rootConfig, new DefaultConnectionSettings(cs), authUrl, true);
    }

    /**
     * Returns null in setup mode, and otherwise the first record's OAuthAccessToken. Without a
     * token, or when a required tenant is missing, a ConnectorException is thrown. AzureMSI skips
     * every OAuth setting and goes to the managed identity request.
     */
    public String authorizeInternal(ConfigSession credentialsContext, AzureOAuthConfig oauthConfig, Parameters rootConfig, SettingsProvider connectionSettings, String resourceUrl, boolean setup) throws ConnectorException {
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
                        String authenticationToken = WsTrustClient.getAssertion(rootConfig, rootConfig, connectionSettings.getSettings());
                        if (StringUtils.isNullOrEmpty(authenticationToken)) {
                            throw ExceptionWrapper.create(new ErrorBuilder.Builder().setMessage("Failed to get ws-trust assertion.").setCategory(ErrorCode.OAUTH).setCode(196612).build());
                        }

                        authenticationToken = StringUtils.encode(authenticationToken);
                        rootConfig.setProperty("verifier", authenticationToken);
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

                    Parameters[] res = adOauthConfig.authorizeAndGetRecords(credentialsContext, rootConfig);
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
                Parameters[] res = credentialsContext.listItems(new ManagedIdentityRequest(), rootConfig);
                if (res.length > 0) {
                    return res[0].getProperty("OAuthAccessToken");
                } else {
                    throw ExceptionWrapper.create(new ErrorBuilder.Builder().setMessage("Unable to retrieve access token.").setCategory(ErrorCode.OAUTH).setCode(196612).build());
                }
            }
        }
    }

	public String authorizeFromSettings(SettingsProvider connectionSettings, ConfigSession credentialsContext) throws ConnectorException {
        Parameters rootConfig = credentialsContext.getRootConfig();

        AzureOAuthConfig oauthConfig = new AzureOAuthConfig();
        oauthConfig.authorizeWithRequest(credentialsContext, rootConfig, connectionSettings);

        String resourceUrl = connectionSettings.getSetting("AzureResource");
        return authorizeInternal(credentialsContext, oauthConfig, rootConfig, connectionSettings, resourceUrl, false);
	}

    /**
     * Fills the root config with the RS256 client-assertion parameters, with issuer, sub and
     * client_id all taken from OAuthJWTIssuer or else oauthclientid. Any failure is a
     * ConnectorException, and a missing AzureTenant always throws.
     */
    private static void applyJwtParams(SchemaAccess cs, Parameters rootConfig) throws ConnectorException {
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
        rootConfig.setValueAt("jwt_extraClaimParams", "nbf", 0);
        rootConfig.setValueAt("jwt_extraClaimParamsValue", nbf, 0);
        String jti = null;
        if (isTest) {
            jti = "offline-test-guid";
        } else {
            jti = StringUtils.newGuid();
        }

        rootConfig.setValueAt("jwt_extraClaimParams", "jti", 1);
        rootConfig.setValueAt("jwt_extraClaimParamsValue", jti, 1);
        rootConfig.setValueAt("jwt_extraClaimParams", "sub", 2);
        rootConfig.setValueAt("jwt_extraClaimParamsValue", clientId, 2);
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

    public String getAuthUrlFor(SchemaAccess cs, AzureOAuthConfig oauthConfig) {
	    return oauthConfig.getAuthUrl();
	}

    @Override
    public void configure(ConfigSession credentialsContext) throws ConnectorException {
    }
}
