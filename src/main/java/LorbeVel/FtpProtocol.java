package LorbeVel;

import java.util.HashMap;

/**
 * The ftp:// storage; FtpsProtocol shares its URI parsing and storage (RemoteFileAccessor over
 * FtpConnection2, which turns TLS on for ftps://).
 */
class FtpProtocol extends StorageProvider
{
  public static final FtpProtocol INSTANCE = new FtpProtocol();

  private FtpProtocol()
  {
    super("ftp", "ftp://", false, false, false, true);
  }

  /**
   * Splits an ftp(s) URI into host, optional port and remote path entries; any parse failure
   * becomes the format message.
   */
  @Override
  public HashMap<String, String> getMetadata(String fileUri)
    throws ODataException
  {
    HashMap result = new HashMap();

    try
    {
      java.net.URI uri = new java.net.URI(RemotePaths.encodeUrlSpaces(fileUri));
      result.put("host", uri.getHost());

      // Port -1 means the URI gave none, so no port entry is added.
      if (uri.getPort() != -1)
      {
        result.put("port", String.valueOf(uri.getPort()));
      }

      RemotePaths.splitRemotePath(uri.getPath(), result);
      RemotePaths.buildAbsolutePath(result, "");
      return result;
    }
    catch (Exception x)
    {
      throw ErrorFactory3.newRuntimeError("The '{0}' connection string is invalid. The only supported format is: ftp://server:port/remotePath", fileUri);
    }
  }

  /**
   * Writing is a no-op for this protocol.
   */
  @Override
  public void write(SchemaAccess schema, ConfigSession conn, Parameters params) throws ODataException {
  }

  @Override
  protected RequestHandler2 createStorage(DataSession ds, HttpResponseHandler2 errorHandler) throws ODataException
  {
    return new ForwardingSource(new DelegatingConnection(new RecursiveListing(new RemoteFileAccessor(ds, errorHandler), ds), errorHandler, ds));
  }
}
