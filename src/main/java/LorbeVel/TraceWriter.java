package LorbeVel;

/**
 * Receives status, warning and error reports plus entry, flag, block and chunk output.
 */
public interface TraceWriter
{
  public abstract void reportStatus(int code, String message);

  public abstract void reportWarning(int code, String message);

  public abstract void reportError(int code, String message);

  public abstract void recordFlags(String name, boolean flags[]);

  public abstract void recordEntry(String name, String owner, String group, String path, String file, boolean directory);

  public abstract void writeBlock(byte data[], String name, String owner, String path, boolean flags[]);

  public abstract void writeLine(String text);

  public abstract void writeChunk(int offset, long size, int total, byte data[]);
}
