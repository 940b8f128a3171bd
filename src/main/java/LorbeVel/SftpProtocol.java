package LorbeVel;

import java.util.HashMap;

class SftpProtocol extends StorageProvider
{
  public static final SftpProtocol INSTANCE = new SftpProtocol();

  private SftpProtocol()
  {
    super("sftp", "sftp://", false, false, false, true);
  }

  /**
   * Splits an sftp URI into host, optional port and remote path entries; any parse failure becomes
   * the format message.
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
        result.put("port", new StringBuffer().append(uri.getPort()).append("").toString());
      }

      RemotePaths.splitRemotePath(uri.getPath(), result);
      RemotePaths.buildAbsolutePath(result, "");
      return result;
    }
    catch (Exception x)
    {
      throw ErrorFactory3.newRuntimeError("The '{0}' connection string is invalid. The only supported format is: sftp://server:port/remotePath", fileUri);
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
    return new ForwardingSource(new DelegatingConnection(new RecursiveListing(new FileSystemAdapter(ds, errorHandler), ds), errorHandler, ds));
  }
}
