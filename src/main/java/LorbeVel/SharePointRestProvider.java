package LorbeVel;

import java.util.HashMap;

class SharePointRestProvider extends StorageProvider implements AuthenticatorFactory {
  public static final SharePointRestProvider INSTANCE = new SharePointRestProvider();

  static class AccessTokenProvider extends AzureOAuthConfig {
    private final Parameters parameters;
    private final String baseUrl;

    public AccessTokenProvider(Parameters parameters, String baseUrl) {
      this.parameters = parameters;
      this.baseUrl = baseUrl;
    }

    @Override
    public Parameters authorize(ConfigSession context) throws ODataException {
      Parameters parameters = this.authorizeWithRequest(context, this.parameters);

      // The scope is set only when absent. The connection's scope is used first, then baseUrl plus
      // "/.default".
      parameters.setProperty("UseCDataCallback", "true");
      if (StringUtils.isEmpty(parameters.getProperty("scope"))) {
        SchemaAccess connection = (SchemaAccess)context.getObject("connection");
        String scope = connection.getProperty("scope");
        if (StringUtils.isEmpty(scope)) {
          scope = this.baseUrl + "/.default";
        }
        parameters.setProperty("scope", scope);
      }
      return parameters;
    }

    @Override
    public String getAuthUrl() {
      return this.baseUrl;
    }
  }

  static class AuthenticationHandler extends OAuthAuthenticator {

    @Override
    public void configure(ConfigSession context) throws ConnectorException {
      this.authorize(context, SharePointRestProvider.createProvider(context));
    }
  }

  static class RefreshHandler extends PropertySetter {

    public void configure(ConfigSession context) throws ODataException {
      this.apply(context, SharePointRestProvider.createProvider(context));
    }

  }

  static class OAuthImpl implements RequestHandler, ConfigSelector {
    public static final Labeled2 LABEL = DefaultLabeler.NONE;

    private OAuthImpl() {
    }

    @Override
    public void handle(SchemaAccess connection, ConfigSession context,
        Parameters properties) throws ODataException {
      AzureOAuthConfig authenticator = SharePointRestProvider.createProvider(context);
      Parameters requestProperties = authenticator.authorize(context);
      requestProperties.setProperty("oauthendpointversion", "2.0");
      // The grant type is copied from grant_type into granttype. The merge passes false, and its
      // effect depends on mergeProperties.
      requestProperties.setProperty("granttype", requestProperties.getProperty("grant_type"));
      StringUtils.mergeProperties(requestProperties, properties, false);
    }

    @Override
    public void handleWithOptions(SchemaAccess connection, ConfigSession context,
        Parameters options, RequestConfigurer configurer) throws ODataException {
      context.addItemTo(new RefreshHandler(), options);
    }

    @Override
    public void handleRetry(SchemaAccess connection, ConfigSession context,
        Parameters options, RequestConfigurer configurer) throws ODataException {
      context.addItemTo(new AuthenticationHandler(), options);
    }

    /**
     * A failure is handled the same way as a retry: an AuthenticationHandler is added.
     */
    @Override
    public void handleFailure(SchemaAccess connection, ConfigSession context,
        Parameters options, RequestConfigurer configurer) throws ODataException {
      this.handleRetry(connection, context, options, configurer);
    }

    @Override
    public Labeled2 select(SchemaAccess chanel, Parameters options) {
      return LABEL;
    }
  }

  private SharePointRestProvider() {
    super("sharepoint rest v1", "sprestv1://", false, false,
        false, false);
  }

  @Override
  public HashMap<String, String> getMetadata(String connectionString)
      throws ODataException {
    return RemotePaths.parseConnectionString(this, connectionString);
  }

  @Override
  public void write(SchemaAccess connection, ConfigSession context,
      Parameters storeConfig) throws ODataException {
    // StorageBaseURL is always required. User and Password are also required unless the auth
    // scheme is AzureAD, compared without regard to case.
    if (StringUtils.isEmpty(storeConfig.getProperty("StorageBaseURL"))) {
      throw ErrorFactory3.newRuntimeError("StorageBaseURL is required to " +
        "connect to SharePoint.");
    }
    // These are example URL forms passed to validateStorageBaseUrl.
    String connUrlProps =
      "https://sharepoint-server/sites/mysite, https://subdomain.sharepoint.com/sites/mysite";
    PathUtils.validateStorageBaseUrl(storeConfig, connUrlProps);
    String authScheme = storeConfig.getProperty("authscheme");

    if (!StringUtils.equalsIgnoreCase(authScheme, "AzureAD")
        && (StringUtils.isEmpty(storeConfig.getProperty("user"))
            || StringUtils.isEmpty(storeConfig.getProperty("password")))) {
      throw ErrorFactory3.newRuntimeError("User and Password are required to "
          + "connect to SharePoint.");
    }

    // For an SSO scheme, SiteURL mirrors StorageBaseURL and SSODomain falls back to Domain.
    if (SharePointAuth.isSsoScheme(authScheme)) {
      if (!StringUtils.isEmpty(connection.getProperty("SSOProperties"))) {
        SsoProviders.readRequestProperties(connection, (ConnectionProperties) storeConfig);
      }
      storeConfig.setProperty("SiteURL",
        storeConfig.getProperty("StorageBaseURL"));
      storeConfig.setProperty("UseSSO", "true");
      storeConfig.setProperty("Edition", "SharepointOnline");
      String domain = storeConfig.getProperty("SSODomain");
      domain = StringUtils.orDefault(domain, storeConfig.getProperty("Domain"));
      storeConfig.setProperty("SSODomain", domain);
      SharePointAuth.applySsoSettings(context, storeConfig);
    }
  }

  @Override
  protected RequestHandler2 createStorage(DataSession sData,
      HttpResponseHandler2 events) throws ODataException {
    return new RecursiveListing(
        new SharePointFileAccessor(sData, events), sData);
  }

  @Override
  public RequestHandler createAuthenticator(SchemaAccess connection,
      Parameters options) throws ODataException {
    return new OAuthImpl();
  }

  /**
   * The context config is merged into the root config first. The base URL is normalized before it
   * becomes the token audience.
   */
  private static AccessTokenProvider createProvider(ConfigSession context)
      throws ODataException {
    Parameters parameters = context.getRootConfig();
    StringUtils.mergeProperties(context.getConfig(), parameters, false);
    SchemaAccess connection = (SchemaAccess)context.getObject("connection");
    String baseUrl = connection.getProperty("StorageBaseURL");
    baseUrl = new UrlBuilder(baseUrl).normalize().build().toString();
    return new AccessTokenProvider(parameters, baseUrl);
  }
}
