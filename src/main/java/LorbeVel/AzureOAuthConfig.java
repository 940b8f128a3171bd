package LorbeVel;

public class AzureOAuthConfig {
  private static final String[] errorDescriptionPath = new String[]{"/json/error_description"};
  private static final String[] errorCodesPath = new String[]{"/json/error_codes"};
  protected String authUrl = "AuthURL";
  protected String baseUrl = "https://graph.microsoft.com/";

  public AzureOAuthConfig() {
  }

  public AzureOAuthConfig(String authUrl) {
    this.authUrl = authUrl;
  }

  public Parameters authorize(ConfigSession session) throws ODataException {
    Parameters parameters = session.getRootConfig();
    CoreUtil.copyParameters(session.getConfig(), parameters, true);
    return authorizeWithRequest(session, parameters);
  }

  public Parameters authorizeWithRequest(ConfigSession session, Parameters parameters) throws ODataException {
    SchemaAccess connection = (SchemaAccess)session.getObject("connection");
    return authorizeWithRequest(session, parameters, new DefaultConnectionSettings(connection));
  }

  /**
   * The environment defaults to GLOBAL and is written into the parameters before defaults, error
   * paths, grant and scope are applied; the base URL is then taken from the same environment.
   */
  public Parameters authorizeWithRequest(ConfigSession session, Parameters parameters, SettingsProvider provider) throws ODataException {
    String environment = provider.getSetting("AzureEnvironment");
    environment = CoreUtil.defaultIfEmpty(environment, "GLOBAL");
    parameters.set("AzureEnvironment", environment);
    ConnectionDefaults.apply(parameters, provider.getSettings());
    CoreUtil.setErrorPaths(parameters, errorDescriptionPath, errorCodesPath);
    this.applyPasswordGrant(session, parameters);
    this.applyScope(provider.getSettings(), parameters);
    this.baseUrl = CloudEndpoints.graphEndpoint(environment);
    return parameters;
  }

  public static boolean isServicePrincipalScheme(SchemaAccess source) {
    // True when any one of the client grant type or the two service principal auth schemes is
    // configured, compared case-insensitively.
    return CoreUtil.equalsIgnoreCase(source.get("oauthgranttype"), "CLIENT") || CoreUtil.equalsIgnoreCase(source.get("authscheme"), "AzureServicePrincipal") || CoreUtil.equalsIgnoreCase(source.get("authscheme"), "AzureServicePrincipalCert");
  }

  public String getAuthUrl() {
    return null;
  }

  public String getBaseUrl() {
    return null;
  }

  public String getLoginUrl() {
    return null;
  }

  public String getResourceUrl() {
    return null;
  }

  /**
   * Only the AzurePassword scheme is changed: a discovered federation switches the grant to saml_1
   * and copies the federation result over without overwriting, else the plain password grant is
   * used.
   */
  public void applyPasswordGrant(ConfigSession session, Parameters parameters) throws ODataException {
    SchemaAccess connection = (SchemaAccess)session.getObject("connection");
    if (CoreUtil.equalsIgnoreCase(connection.get("authscheme"), "AzurePassword")) {
      Parameters federationResult = session.getRootConfig();
      Parameters federationRequest = session.getRootConfig();
      ConnectionDefaults.apply(federationRequest, connection);
      federationRequest.set("user", connection.get("user"));
      if (WsTrustClient.discoverFederation(federationRequest, federationResult, connection)) {
        parameters.set("GrantType", "saml_1");
        CoreUtil.copyParameters(federationResult, parameters, false);
      } else {
        parameters.set("GrantType", "password");
      }
    }

  }

  /**
   * Applies only to AzureADOpenID, or to AzureAD with UseOIDCProtocol set; a tenant is then
   * required, and scope is taken from the parameters, then the source, then the openid
   * offline_access default.
   */
  public void applyScope(SchemaAccess source, Parameters parameters) throws ODataException {
    // The scheme already in the parameters wins over the one in the source.
    String authScheme = CoreUtil.defaultIfEmpty(parameters.get("authscheme"), source.get("authscheme"));
    boolean useOidc = CoreUtil.toBoolean(parameters.get("UseOIDCProtocol"), false);
    if (CoreUtil.equalsIgnoreCase(authScheme, "AzureADOpenID") || CoreUtil.equalsIgnoreCase(authScheme, "AzureAD") && useOidc) {
      if (CoreUtil.isEmpty(source.get(AzureAdOAuthConfig.azureTenantKey))) {
        throw ErrorFactory2.createException((new ErrorBuilder.Builder()).message("When connecting using the AzureAD OpenID Authentication, the AzureTenant must be specified!").category(ErrorCategory.OAUTH).code(196611).build());
      }

      String scope;
      if (!CoreUtil.isEmpty(parameters.get("scope"))) {
        scope = parameters.get("scope");
      } else if (!CoreUtil.isEmpty(source.get("scope"))) {
        scope = source.get("scope");
      } else {
        scope = "openid offline_access";
      }

      parameters.set("scope", scope);
      parameters.set("oauthendpointversion", "2.0");
    }

  }

  /**
   * Fails when no certificate is given, with a message chosen by auth scheme; the subject defaults
   * to "*".
   */
  public static String buildJwtAssertion(SchemaAccess source) throws ConnectorException {
    int certType = StringUtils.toInt(source.get("OAuthJWTCertType"));
    String cert = source.get("oauthjwtcert");
    String certPassword = source.get("OAuthJWTCertPassword");
    String subject = source.get("OAuthJWTSubject");
    subject = CoreUtil.defaultIfEmpty(subject, "*");
    if (CoreUtil.isEmpty(cert)) {
      if (CoreUtil.equalsIgnoreCase(source.get("authscheme"), "AzureServicePrincipalCert")) {
        throw ErrorFactory2.createException((new ErrorBuilder.Builder()).message("The OAuthJWTCert connection property is required to connect with the AzureServicePrincipalCert auth scheme.").category(ErrorCategory.OAUTH).code(196610).build());
      } else {
        throw ErrorFactory2.createException((new ErrorBuilder.Builder()).message("To connect with Azure AD Certificate Authentication, JWT connection properties are required.").category(ErrorCategory.OAUTH).code(196611).build());
      }
    } else {
      Object unused = null;
      JwtBuilder builder = new JwtBuilder();
      builder.setTokenType(2);
      // With no certificate password an empty password and an extra option string are passed
      // instead.
      if (CoreUtil.isEmpty(certPassword)) {
        builder.addCertificate(certType, cert, "", subject, "UseInternalSecurityAPI=true");
      } else {
        builder.addCertificate(certType, cert, certPassword, subject);
      }

      return CoreUtil.toText(CoreUtil.encode(builder.build()));
    }
  }
}
