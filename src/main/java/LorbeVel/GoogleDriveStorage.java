package LorbeVel;

import java.util.HashMap;

class GoogleDriveStorage extends StorageProvider implements AuthenticatorFactory {
  public final static GoogleDriveStorage INSTANCE = new GoogleDriveStorage();

  static class GoogleDriveAuthenticator implements RequestHandler, ConfigSelector {
    public final static ConfigSelector AUTHORIZER = new DefaultLabeler();

    private GoogleDriveAuthenticator() {
    }

    @Override
    public void handle(SchemaAccess access, ConfigSession session, Parameters params) throws ODataException {
      // Runs the provider's setup first so the OAuth helper normalizes the parameters it produced.
      GoogleDriveStorage.INSTANCE.write(access, session, params);
      OAuthHelper.normalizeOAuthParams(params);

      // Defaults only fill blanks, so values the caller supplied are never overwritten.
      if(StringUtils.isEmpty(params.get("authmode"))) params.put("authmode", "WEB");
      if(StringUtils.isEmpty(params.get("scope"))) params.put("scope", "https://www.googleapis.com/auth/drive");
      if(StringUtils.isEmpty(params.get("access_type"))) params.put("access_type", "OFFLINE");
    }

    @Override
    public void handleWithOptions(SchemaAccess access, ConfigSession session, Parameters params,
      RequestConfigurer parser) throws ODataException {
      session.addItemWith(new OAuthLoginHandler(), params, parser);
    }

    @Override
    public void handleRetry(SchemaAccess access, ConfigSession session, Parameters params, RequestConfigurer parser)
      throws ODataException {
      session.addItemWith(new OAuthAccessTokenHandler(), params, parser);
    }

    @Override
    public void handleFailure(SchemaAccess access, ConfigSession session, Parameters params, RequestConfigurer parser)
      throws ODataException {
      // A failure is treated the same as a retry and queues a fresh retry handler.
      handleRetry(access, session, params, parser);
    }

    @Override
    public Labeled2 select(SchemaAccess access, Parameters params) throws ODataException {
      return AUTHORIZER.select(access, params);
    }
  }

  /** Default constructor */
  private GoogleDriveStorage() {
    super("google drive", "gdrive://", false, false, false, false);
  }

  @Override
  public HashMap<String, String> getMetadata(String uri) throws ODataException {
    return RemotePaths.parseConnectionString(this, uri);
  }

  @Override
  public void write(SchemaAccess access, ConfigSession session, Parameters params) throws ODataException {
    AppRequestSetup.configure(access, params);
  }

  @Override
  protected RequestHandler2 createStorage(DataSession dataSession, HttpResponseHandler2 configurer)
    throws ODataException {
    return new GoogleDriveDataProvider(dataSession, configurer);
  }

  @Override
  public RequestHandler createAuthenticator(SchemaAccess access, Parameters params) throws ODataException {
    // Each call returns a new authenticator; the instance keeps no state of its own.
    return new GoogleDriveAuthenticator();
  }
}
