package LorbeVel;

/**
 * Transfer entry that also holds a FileTransferHandler alongside the key and connection.
 */
class TaggedPair extends S3Transfer
{
  private FileTransferHandler handle;

  public TaggedPair(Object key, Object connection, FileTransferHandler pair)
  {
    super(key, connection);
    this.handle = pair;
  }
}
