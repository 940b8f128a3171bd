package LorbeVel;

import java.util.HashMap;

class OneLakeConnector extends StorageProvider implements AuthenticatorFactory {

  public static final OneLakeConnector INSTANCE = new OneLakeConnector();

  private OneLakeConnector() {
    super("onelake", "onelake://", false, false, false, false);
  }

  @Override
  public HashMap<String, String> getMetadata(String originalURI) throws ODataException {
    String uri = originalURI.substring(getUriScheme().length());
    String[] segments = StringUtils.split(uri, true, "/", true);
    if (segments.length < 2)
      throw ErrorFactory3.newRuntimeError("The Workspace, Item and ItemType must be specified in the URI to connect to OneLake (e.g. onelake://test/Test.LakeHouse).");
    String account = "onelake";
    String fileSystem = segments[0];
    String path = StringUtils.join("/", segments, 1, segments.length, false);
    // A trailing slash in the URI is kept, so the path still reads as a folder.
    if (!StringUtils.isNullOrEmpty(path) && StringUtils.endsWith(originalURI, "/", false))
      path = path + "/";
    HashMap<String, String> properties = new HashMap();
    properties.put("cdata_internal_absolute_path", PathUtils.removeLeadingSeparator(path));
    properties.put("ADLGen2Account", account);
    properties.put("ADLGen2FileSystem", fileSystem);
    properties.put("ADLGen2Domain", "https://onelake.dfs.fabric.microsoft.com/");
    return properties;
  }

  @Override
  public void write(SchemaAccess settings, ConfigSession session, Parameters parameters) throws ODataException {}

  @Override
  protected RequestHandler2 createStorage(DataSession settings, HttpResponseHandler2 listener) throws ODataException {
    return new DepthLimitedDelegate(new AdlGen2DataProvider(settings, listener), settings);
  }

  @Override
  public RequestHandler createAuthenticator(SchemaAccess settings, Parameters parameters) throws ODataException {
    return AzureDataLakeProtocol.INSTANCE.createAuthenticator(settings, parameters);
  }

}
