package LorbeVel;

/**
 * A logger: messages have a level (1 = errors ... 5 = most verbose) and a category, and are
 * written only when the level is enabled and the category is one the logger was set up for.
 */
public interface Logger2 {
    int getLevel();

    boolean isLoggable(int level, LogCategory category);

    /**
     * Logs the text the supplier gives; the supplier is only asked when the message is written.
     */
    void log(int level, LogCategory category, MessageSupplier message);

    /**
     * Logs the message made from the template and its arguments ("{0}", "{1}"...).
     */
    void log(int level, LogCategory category, String message, Object... args);

    /**
     * Logs the bytes as a hex dump.
     */
    void dump(int level, LogCategory category, byte[] buffer, int offset, int length);

    void log(int level, LogCategory category, Throwable error);

    /**
     * Lets callers skip building a message that would not be written.
     */
    default boolean isEnabled(int level, LogCategory category) {
        return isLoggable(level, category);
    }

    default void logLazy(int level, LogCategory category, MessageSupplier message) {
        log(level, category, message);
    }

    default void logFormat(int level, LogCategory category, String message, Object... args) {
        log(level, category, message, args);
    }

    default void logException(int level, LogCategory category, Throwable error) {
        log(level, category, error);
    }

    default void logBytes(int level, LogCategory category, byte[] buffer, int offset, int length) {
        dump(level, category, buffer, offset, length);
    }
}
