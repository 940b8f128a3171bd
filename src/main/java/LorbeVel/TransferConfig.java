package LorbeVel;

import java.util.Vector;

/**
 * Uses the header and metadata lists for the base class's bucket, object and part lists.
 */
public class TransferConfig extends BaseConnection<BucketEntry, ObjectEntry, PartEntry> {

  private Vector requestHeaders;
  private Vector responseHeaders;
  private Vector metadata;
  private FlagsCallback listener;

  public TransferConfig(Object params, Object parent) {
    super(params, parent, 7);
    requestHeaders = new Vector();
    responseHeaders = new Vector();
    metadata = new Vector();
    listener = null;
    // Progress callbacks are forwarded only when the params object is also a listener.
    if (params instanceof FlagsCallback)
      listener = (FlagsCallback) params;
  }

  @Override
  protected ObjectEntry newObjectEntry() {
    return new ObjectEntry();
  }

  @Override
  protected PartEntry newPartEntry() {
    return new PartEntry();
  }

  /**
   * Recreates the list if null so callers always get a list.
   */
  @Override
  protected Vector bucketList() {
    if (requestHeaders == null)
      requestHeaders = new Vector();
    return requestHeaders;
  }

  @Override
  protected Vector objectList() {
    if (responseHeaders == null)
      responseHeaders = new Vector();
    return responseHeaders;
  }

  @Override
  protected Vector partList() {
    if (metadata == null)
      metadata = new Vector();
    return metadata;
  }

  @Override
  protected String getConfigValue(ParameterToken cfg) throws SshException {
    // These names are rejected here even if the base class would accept them.
    if (cfg.nameEquals("EnableTransferAcceleration") || cfg.nameEquals("UseTransferAcceleration") || cfg.nameEquals("ProductToken") || cfg.nameEquals("UserToken") || cfg.nameEquals("UseServerSideEncryption"))
      throw new SshException(202, "Unknown config property name \"" + cfg.getName() + "\".");
    else
      return super.getConfigValue(cfg);
  }

  @Override
  public void onProgress(int blockSize, int finish, boolean needSaveProgress[]) {
    if (listener != null)
      listener.onFlagsChanged(blockSize, finish, needSaveProgress);
  }

  @Override
  public void firePart(int current, String bytesDone, String total, long bytesTotal, String phase, String iteration, String message) {
    if (listener != null)
      listener.onProgress(current, bytesDone, total, bytesTotal, phase, iteration, message);
  }
}
