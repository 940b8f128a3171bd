package LorbeVel;

/**
 * Callback set for logging events; each method takes the fields for one kind of log message.
 */
public interface ProtocolListener2 {
    void logEvent(String source, String tag, int severity, String detail);

    void logEntry(String name, String status, String phase);

    void complete();

    void logError(String source, String tag, int status, String message);

    void logCode(int code, String success);

    void logPair(String numCommands, String commandInfo);

    void logDetail(String cmdid, String tag, String command, String status);

    void logNote(String on, String connections, String maxConnections);

    void logWarning(String name, String description, String lifetime);

    void logLine(String line);

    void logTrace(String tag, String name, String severity, String detail);

    void logRecord(int resultCode, String cmdid, int severity, String source, String sourceId, String tag, String name, int copyId);
}
