package LorbeVel;

/**
 * Sink for logged events, entries, notes, alerts, traces and full records; flush is separate from
 * logging.
 */
public interface ReportSink3
{
  void logEvent(String typeDecl1, String name, int method, String typeDecl);

  void logEntry(String direction, String message, String target);

  void flush();

  void logRecord(String typeDecl1, String name, int method, String typeDecl);

  void logMessage(int type, String message);

  void addPair(String classNode, String member);

  void logDetails(String callingClass, String method, String methodDesc, String original);

  void logNote(String direction, String message, String target);

  void logAlert(String direction, String message, String target);

  void logLine(String message);

  void logTrace(String traceType, String clazz, String method, String message);

  void logFull(int id, String level, int category, String source, String channel, String message, String topic,
      int depth);
}
