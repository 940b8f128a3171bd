package LorbeVel;

import java.util.HashMap;

/**
 * Secure WebHDFS provider; it hands metadata and storage to the shared WebHDFS driver.
 */
class SecureHdfsStorage extends StorageProvider {
  public final static SecureHdfsStorage INSTANCE = new SecureHdfsStorage();

  private SecureHdfsStorage() {
    super("hdfs secure", "webhdfss://", false, false, false, false);
  }

  @Override
  public HashMap<String, String> getMetadata(String uri) throws ODataException {
    return WebHdfsDriver.INSTANCE.getMetadata(uri);
  }

  @Override
  public void write(SchemaAccess access, ConfigSession session, Parameters params) throws ODataException {
  }

  @Override
  protected RequestHandler2 createStorage(DataSession dataSession, HttpResponseHandler2 configurer)
    throws ODataException {
    return WebHdfsDriver.INSTANCE.createStorage(dataSession, configurer);
  }
}
