package LorbeVel;

/**
 * Texts of faults for error messages and logs.
 */
public class ErrorFormat {

    /**
     * The message of the fault, or its class name when it has none.
     */
    public static String format(Throwable fault) {
        return StringUtils.getMessage(fault);
    }

    public static String messageOf(Throwable fault) {
        return format(fault);
    }

    /**
     * The message of the fault followed by the messages of its causes that differ from it, e.g.
     * "Read failed. Caused by: Connection reset".
     */
    public static String describe(Throwable fault) {
        StringBuilder text = new StringBuilder(format(fault));
        String last = text.toString();
        for (Throwable cause = fault == null ? null : fault.getCause(); cause != null && cause != fault; cause = cause.getCause()) {
            String message = format(cause);
            if (!message.equals(last))
                text.append(" Caused by: ").append(message);
            last = message;
            if (cause.getCause() == cause)
                break;
        }
        return text.toString();
    }

    public static String formatException(Throwable fault) {
        return describe(fault);
    }
}
