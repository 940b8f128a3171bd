package LorbeVel;

/**
 * Logging target with open and close around the log calls. The prefix and endpoint identify the
 * message source.
 */
public interface LogSink3 {
    void logInfo(String msgPrefix, String endpointId, int level, String msgText);

    void logDebug(String msgPrefix, String innerErrorId, String msgText);

    void close();

    void logWarning(String msgPrefix, String endpointId, int level, String msgText);

    void logError(int errorCode, String errorText);

    void open(String logDirectory, String productId);

    void logRequest(String msgPrefix, String endpointId, String logPrefix, String msgText);

    void logResponse(String msgPrefix, String endpointId, String logPrefix);

    void logTrace(String msgPrefix, String endpointId, String msgText);

    void setLogPrefix(String logPrefix);

    void logEvent(String msgPrefix, String endpointId, String logPrefix, String msgText);

    /**
     * A single call that carries every field of a log record.
     */
    void logRecord(int flagsHex, String source, int level, String msgPrefix, String endpointId, String msgText, String details, int code);
}
