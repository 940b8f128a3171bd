package LorbeVel;

/**
 * Receives reports about task processing.
 */
public interface ReportListener {

    /**
     * Reports a processing status and its message.
     *
     * @param status is the status code.
     * @param message is the status's message.
     */
    void onStatus(int status, String message);

    /**
     * Reports a processing event.
     *
     * @param label is the event's label.
     * @param scope is the event scope.
     * @param instance is the data set.
     * @param binding is the values linked to a data set.
     */
    void onEvent(String label, String scope, String instance, String[] binding);

    /**
     * Reports a progress message.
     *
     * @param message is the progress's message.
     */
    void onMessage(String message);
}
