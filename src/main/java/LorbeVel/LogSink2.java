package LorbeVel;

/**
 * Logging sink: each method takes a source string and a trace string, with optional codes and a
 * message.
 */
public interface LogSink2
{
  void logWithCode(String s, String trace, int code, String msg);
  void logMessage(String s, String trace, String msg);
  void flush();
  void logWarning(String s, String trace, int code, String msg);
  void setLevel(int i, String trace);
  void logEvent(String s, String trace);
  void logDetail(String s, String trace, String type, String msg);
  void logError(String s, String trace, String msg);
  void logDebug(String s, String trace, String msg);
  void logLine(String s);
  void logTrace(String s, String trace, String type, String msg);
  /**
   * Full log record with level, code, type, detail and extra fields.
   */
  void logRecord(int i, String s, int code, String trace, String type, String detail, String extra, int i2);
}
