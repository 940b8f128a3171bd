package LorbeVel;

import java.util.HashMap;

class GoogleCloudStorage extends StorageProvider implements AuthenticatorFactory
{
  public static final GoogleCloudStorage INSTANCE = new GoogleCloudStorage();

  private GoogleCloudStorage()
  {
    super("google cloud storage", "gs://", false, false, true, false);
  }

  @Override
  public HashMap<String, String> getMetadata(String input) throws ODataException
  {
    return S3Utils.getMetadata(input, getUriScheme());
  }

  @Override
  public void write(SchemaAccess args, ConfigSession opener, Parameters props) throws ODataException
  {
    // Configure OAuth
    OAuthConnectionSetup.configureOAuth(opener, (ConnectionProperties) props, false);
  }

  @Override
  protected RequestHandler2 createStorage(DataSession args, HttpResponseHandler2 sec) throws ODataException
  {
    // The GCS source is wrapped in adapter, depth-limit, settings and forwarding layers.
    return new ForwardingSource(new DelegatingConnection(new DepthLimitedDelegate(new ForwardingSource(new GcsStorage(args, sec)), args), sec, args));
  }

  @Override
  public RequestHandler createAuthenticator(SchemaAccess args, Parameters props) throws ODataException
  {
    return new AuthHandler();
  }

  /**
   * Sets up OAuth for Google Cloud Storage, fills defaults, and hands login and retry to the
   * built-in handlers.
   */
  static class AuthHandler implements RequestHandler, ConfigSelector
  {
    public static final ConfigSelector DELEGATE = new DefaultLabeler();

    private AuthHandler()
    {
    }

    @Override
    public void handle(SchemaAccess args, ConfigSession oci, Parameters props) throws ConnectorException
    {
      // Configure OAuth
      GoogleCloudStorage.INSTANCE.write(args, oci, props);

      // Normalize OAuth Params
      OAuthHelper.normalizeOAuthParams(props);

      // Set defaults if not set.
      if (StringUtils.isNullOrEmpty(props.get("authmode")))
        props.set("authmode", "WEB");

      if (StringUtils.isNullOrEmpty(props.get("scope")))
        props.set("scope", "https://www.googleapis.com/auth/devstorage.full_control");

      // OFFLINE access is requested so a refresh token can be issued.
      if (StringUtils.isNullOrEmpty(props.get("access_type")))
        props.set("access_type", "OFFLINE");
    }

    @Override
    public void handleWithOptions(SchemaAccess args, ConfigSession oci, Parameters props, RequestConfigurer cao) throws ConnectorException
    {
      // Use the builtin handler
      oci.addItemWith(new OAuthLoginHandler(), props, cao);
    }

    @Override
    public void handleRetry(SchemaAccess args, ConfigSession oci, Parameters props, RequestConfigurer cao) throws ConnectorException
    {
      // Use the builtin retry
      oci.addItemWith(new OAuthAccessTokenHandler(), props, cao);
    }

    /**
     * A failure is handled the same way as a retry.
     */
    @Override
    public void handleFailure(SchemaAccess args, ConfigSession oci, Parameters props, RequestConfigurer cao) throws ConnectorException
    {
      handleRetry(args, oci, props, cao);
    }

    @Override
    public Labeled2 select(SchemaAccess provider, Parameters props) throws ODataException
    {
      return DELEGATE.select(provider, props);
    }
  }
}
