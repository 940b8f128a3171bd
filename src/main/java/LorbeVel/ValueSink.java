package LorbeVel;

/**
 * Sink for indexed, named and binary log records and for byte payloads with their digest details.
 */
public interface ValueSink
{
  public void logIndexed(String s, int i, int i1, String msg);
  public void logNamed(String s, int i, String msg);
  public void logIndexedWarning(String s, int i, int i1, String msg);
  public void setMode(int mode, String name);
  public void logBinaryRecord(int level, String s, int code, String source, String msg, String record, String key, boolean truncated, byte[] data, String correlationId, int numBytes);
  
  /**
   * The boolean array result is how a verification outcome is passed back to the caller.
   */
  void writeBytes(String s1, int i, byte[] ba, String expectedAlgo, String url, String digest, boolean[] result);
  void writeBytesAlt(String s1, int i, byte[] ba, String expectedAlgo, String url, String digest, boolean[] result);
  void logNamedAlt(String s, int i, String msg);
}
