package LorbeVel;

/**
 * Most methods take a category and a source. record carries every field at once.
 */
public interface LogSink6 {
    void error(String category, String source, int code, String message);

    void info(String category, String source, String message);

    void flush();

    void warn(String category, String source, int code, String message);

    void logCode(int code, String message);

    void debug(String source, String message);

    void notice(String category, String source, String name, String message);

    void trace(String category, String source, String message);

    void fatal(String category, String source, String message);

    void message(String message);

    void detail(String category, String source, String name, String message);

    /**
     * The most general entry: a level, a category, a code, a source, a name, a value, a message
     * and a count.
     */
    void record(int level, String category, int code, String source, String name, String value, String message, int count);
}
