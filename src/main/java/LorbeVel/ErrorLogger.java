package LorbeVel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records faults that are caught but not passed on (background threads, clean-up, best-effort
 * calls) in the process-wide "LorbeVel" java.util.logging logger, so they are not lost silently.
 * A thread running a task takes its ErrorLogger with getInstance() and closes it at the end, which
 * flushes what the task logged.
 */
public class ErrorLogger implements AutoCloseable {
    private static final Logger LOG = Logger.getLogger("LorbeVel");
    private static final ThreadLocal<ErrorLogger> CURRENT = new ThreadLocal<ErrorLogger>();

    private ErrorLogger() {
    }

    /**
     * The ErrorLogger of the current thread, made on first use.
     */
    public static ErrorLogger getInstance() {
        ErrorLogger logger = CURRENT.get();
        if (logger == null) {
            logger = new ErrorLogger();
            CURRENT.set(logger);
        }
        return logger;
    }

    /**
     * Flushes the log and releases the thread's ErrorLogger.
     */
    @Override
    public void close() {
        for (java.util.logging.Handler handler : LOG.getHandlers())
            handler.flush();
        CURRENT.remove();
    }

    private static void write(Level level, Throwable error) {
        if (error != null)
            LOG.log(level, StringUtils.getMessage(error), error);
    }

    public static void log(Throwable error) {
        write(Level.SEVERE, error);
    }

    public static void logError(Throwable error) {
        log(error);
    }

    public static void logException(Throwable error) {
        log(error);
    }

    public static void report(Throwable error) {
        log(error);
    }

    /**
     * A fault the program cannot go on after; logged at the highest level.
     */
    public static void logFatal(Throwable error) {
        log(error);
    }

    public static void logWarning(Throwable error) {
        write(Level.WARNING, error);
    }

    /**
     * A fault that is expected now and then (e.g. on close); only logged when fine logging is on.
     */
    public static void logQuietly(Throwable error) {
        write(Level.FINE, error);
    }
}
