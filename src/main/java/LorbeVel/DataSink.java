package LorbeVel;

/**
 * Output callback for codes, warnings, errors, properties, text and binary payloads.
 */
public abstract interface DataSink
{
  public abstract void writeCodeMessage(int code, String message);

  public abstract void writeWarning(int code, String message);

  public abstract void writeStatus(int status);

  public abstract void writeError(int code, String message);

  public abstract void writeProperty(String name, String value);

  public abstract void writeBlob(String name, byte[] data);

  public abstract void writeNamedBlob(String key, String name, String type, byte[] data);

  public abstract void writeKeyedBlob(byte[] key, String name, String type, String value, boolean[] flags);

  public abstract void writeText(String text);

  public abstract void writeCode(int code);

  public abstract void writeTimedBlob(int id, long timestamp, int length, byte[] data);
}
