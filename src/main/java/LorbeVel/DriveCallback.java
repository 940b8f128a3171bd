package LorbeVel;

/**
 * Callback for changes to named parameters and indexed values, including writing chunks of bytes
 * at an offset.
 */
public abstract interface DriveCallback
  extends BaseCallback
{
  public void setParameter(String name, int index, String value);

  public void replaceValue(int index, String value);

  public void setValue(int index, String value);

  public void clearValue(int index);

  public void writeChunk(int index, long offset, int length, byte[] data);

  public void removeParameter(String name);

  public void removeValue(int index);
}
