package LorbeVel;

import java.util.HashMap;

/**
 * HTTPS storage provider that delegates to {@link HttpAwsAuthScheme}.
 */
class AzureHttpsProtocol extends StorageProvider implements AuthenticatorFactory {
  /**
   * Singleton; every operation delegates to the HttpAwsAuthScheme instance.
   */
  public static final AzureHttpsProtocol INSTANCE = new AzureHttpsProtocol();

  private AzureHttpsProtocol() {
    super("https", "https://", false, true, false, false);
  }

  @Override
  public HashMap<String, String> getMetadata(String path) throws ODataException {
    return HttpAwsAuthScheme.INSTANCE.getMetadata(path);
  }

  @Override
  public void write(SchemaAccess context, ConfigSession session, Parameters parms) throws ODataException {
    HttpAwsAuthScheme.INSTANCE.write(context, session, parms);
  }

  @Override
  protected RequestHandler2 createStorage(DataSession session, HttpResponseHandler2 listener) throws ODataException {
    return HttpAwsAuthScheme.INSTANCE.createStorage(session, listener);
  }

  @Override
  public RequestHandler createAuthenticator(SchemaAccess context, Parameters parms) throws ODataException {
    return HttpAwsAuthScheme.INSTANCE.createAuthenticator(context, parms);
  }
}
