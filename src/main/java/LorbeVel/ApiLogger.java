package LorbeVel;

import java.util.logging.Logger;

/**
 * Helper class for logging messages and errors in standard format to the event sink and the trace logger when set.
 */
public class ApiLogger {

    public static String providerName = "API Data Provider";

    private static Logger logger = null;
    private EventDispatcher eventSink = null;

    /**
     * Create a new class that reports messages to the given event dispatcher.
     * @param eventSink2 Event dispatcher to use for reporting messages.
     */
    ApiLogger(EventDispatcher eventSink2) {
        this.eventSink = eventSink2;
    }

    /**
     * Log an exception message in standard format.
     * @param message Overall description of the exception.     
     * @param ex Exception instance of the thrown exception.
     */
    public void logException(String message, Exception ex) {
        logError("", message, ex);
    }

    /**
     * Log an error message in standard format.
     * @param routine Name of the method or function where the exception occurred.     
     * @param message Overall description of the exception.
     * @param error Exception instance of the thrown exception.
     */
    public void logError(String routine, String message, Throwable error) {
        final String messageType = "error";
        String desc = "";
        String exDesc;

        if (message != null) {
            desc += message + " \n";
        }

        // Exceptions of this type are deliberately not logged at all, not even the message.
        if (error instanceof RsbExceptionCopy) {
            return;
        }
        if (error instanceof ElementException) {
            ElementException cfgError = (ElementException) error;
            exDesc = cfgError.getErrorCode() + ": " + cfgError.getMessage() + " \n" + cfgError.getDetails();
        } else if (error instanceof ODataException) {
            ODataException apiError = (ODataException) error;
            exDesc = apiError.getErrorCode() + ": " + apiError.getMessage();
        } else {
            exDesc = StringUtils.messageOf(error);
        }
        desc += exDesc;

        logEntry(routine, messageType, desc);
        
        // stack trace
        String messageStackTrace = ItemUtils.stackTraceOf(error);

        // The cause chain is walked to its end, adding each inner message and stack trace to a
        // single debug entry.
        Throwable innerError = error;

        while (innerError.getCause() != null) {
            innerError = innerError.getCause();
            messageStackTrace += System.getProperty("line.separator") + "InnerException: " + innerError.getMessage() + System.getProperty("line.separator") + ItemUtils.stackTraceOf(innerError);
        }
        logEntry(routine, "debug", "StackTrace: " + messageStackTrace);

    }

    /**
     * Log an entry according to given message type.
     * 
     * @param type Message type to log. Can be - info, error, warning, debug, verbose or else.
     * @param message Message string to log.     
     */
    public void logMessage(String type, String message) {
        logEntry("", type, message);
    }

    /**
     * Log an entry according to given message type.
     * 
     * @param targetFunctionName Name of the function or method.
     * @param type Message type to log. Can be - info, error, warning, debug, verbose or else.
     * @param message Message string to log.     
     */
    public void logEntry(String targetFunctionName, String type, String message) {

        // Empty or null messages are dropped entirely.
        if (message != null && message.length() > 0) {
            // The path is normalized to forward slashes and rooted with "~". For example, "a\\b"
            // becomes "~/a/b" and "/x" becomes "~/x".
            String script = ItemUtils.getRelativePath(targetFunctionName).replaceAll("\\\\", "/");
            if (script.startsWith("/")) {
                script = "~" + script;
            }
            if (!script.startsWith("~")) {
                script = "~/" + script;
            }

            // Events go to the sink only when both the sink and the shared proxyCredentials key
            // are set. That key is used as the event target.
            if (eventSink != null && !StringUtils.isNullOrEmpty(Driver2.proxyCredentials)) {
                AttributeItem node = new AttributeItem();

                node.putAttribute("script", script);
                node.putAttribute("type", type);
                node.putAttribute("message", message);
                node.putAttribute("timestamp", currentTimestamp());
                node.putAttribute("skipjul", "true");

                if (eventSink != null) {
                    eventSink.trigger(Driver2.proxyCredentials, node, null);
                }
            }

            if (logger != null) {
                if (ItemUtils.equalsIgnoreCase(type, "info")) {
                    logger.info(message);
                } else if (ItemUtils.equalsIgnoreCase(type, "error")) {
                    logger.severe(message);
                } else if (ItemUtils.equalsIgnoreCase(type, "warning")) {
                    logger.warning(message);
                } else if (ItemUtils.equalsIgnoreCase(type, "debug")) {
                    logger.fine(message);
                } else if (ItemUtils.equalsIgnoreCase(type, "verbose")) {
                    logger.finer(message);
                } else {
                    // Unrecognized types are logged at the same level as verbose.
                    logger.finer(message);
                }
            }
        }
    }
    

    /**
     * Get current date and time in formatted string.
     * @return Current date and time in formatted string.
     */
    public static String currentTimestamp() {
        return new DateTimeValue().format("yyyy-MM-dd'T'HH:mm:ss.fff");
    }
    
}
