package LorbeVel;

import java.util.HashMap;

/**
 * DROPBOX STORAGE PROVIDER
 **/
class DropboxProvider extends StorageProvider implements AuthenticatorFactory {
  /**
   * Single shared instance; the constructor is private.
   */
  public static final DropboxProvider INSTANCE = new DropboxProvider();

  private DropboxProvider() {
    super("dropbox", "dropbox://", false, false, false, false);
  }

  @Override
  public HashMap<String, String> getMetadata(String storagePath) throws ODataException {
    return RemotePaths.parseConnectionString(this, storagePath);
  }

  @Override
  public void write(SchemaAccess config, ConfigSession session, Parameters connectionInfo) throws ODataException {
    new DropboxConnector().connect(null, config, connectionInfo);
    // Team resources stay excluded unless IncludeDropboxTeamResources is set, defaulting to
    // "false".
    connectionInfo.setProperty("IncludeTeamResources",
      StringUtils.firstNonEmpty(config.getProperty("IncludeDropboxTeamResources"), "false"));
  }

  @Override
  protected RequestHandler2 createStorage(DataSession session, HttpResponseHandler2 trace) throws ODataException {
    // The Dropbox data source is wrapped so the session settings can bound traversal depth.
    return new DepthLimitedDelegate(new DropboxDataProvider(session, trace), session);
  }

  @Override
  public RequestHandler createAuthenticator(SchemaAccess config, Parameters connectionInfo) throws ODataException {
    // A fresh handler is returned on each call and ignores its arguments.
    return new DropboxOperations();
  }

  /**
   * DROPBOX AUTHORIZER
   **/
  static class DropboxOperations implements RequestHandler, ConfigSelector {
    public static final ConfigSelector DEFAULT_HANDLER = new DefaultLabeler();

    private DropboxOperations() {
    }

    @Override
    public void handle(SchemaAccess config, ConfigSession session, Parameters req) throws ODataException {
      // Plain handling reuses the provider's connection-info write.
      DropboxProvider.INSTANCE.write(config, session, req);
    }

    @Override
    public void handleWithOptions(SchemaAccess config, ConfigSession session, Parameters req, RequestConfigurer cfg)
        throws ODataException {
      // Each handler stage adds a different item: offline access here, OAuth on retry, and a JSON
      // response writer on failure.
      session.addItemWith(new OfflineAccessCustomizer(), req, cfg);
    }

    @Override
    public void handleRetry(SchemaAccess config, ConfigSession session, Parameters req, RequestConfigurer cfg)
        throws ODataException {
      session.addItemWith(new OAuthAuthenticator2(), req, cfg);
    }

    @Override
    public void handleFailure(SchemaAccess config, ConfigSession session, Parameters req, RequestConfigurer cfg)
        throws ODataException {
      session.addItemWith(new JsonResponseWriter(), req, cfg);
    }

    @Override
    public Labeled2 select(SchemaAccess config, Parameters initialProps) throws ODataException {
      // Labeled creation is left to the shared default provider.
      return DEFAULT_HANDLER.select(config, initialProps);
    }
  }
}
