package LorbeVel;

/**
 * Output callback for coded text and named blobs.
 */
public abstract interface ByteValueSink
{
  public abstract void writeCodedText(int code, String text);

  public abstract void writeBlob(String name, byte[] data);
}
