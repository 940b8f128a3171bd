package LorbeVel;

public interface ReportSink extends DataSink2 {

    /**
     * Records one audited operation with its result and its duration in milliseconds.
     */
    void logEvent(String auditCode, boolean success, long durationMs, String additionalInfo);

    void setSeverity(int severity);

    /**
     * Log message.
     *
     * @param severity log severity of message
     * @param message  message
     */
    void logMessage(int severity, String message);

    /**
     * Log message.
     *
     * @param severity log severity of message
     * @param key      message key
     * @param message  message
     */
    void logNamedMessage(int severity, String key, String message);

    /**
     * Reports a row range from firstRow to lastRow tied to a line number.
     */
    void logRange(int line, long firstRow, long lastRow, int severity);

    void setLimit(int limit);

    void logBytes(int correlationId, long rowIndex, int length, byte[] data);
}
