package LorbeVel;

/**
 * Callback sink for log messages and SQL statements raised during an operation.
 */
public interface ProgressListener
{

    /**
     * Logs a message with a numeric type.
     * 
     * @param type
     *            The message type.
     * @param message
     *            The message to log.
     */
    void logCode(int type, String message);

    /**
     * Logs a message with arguments.
     * 
     * @param type
     *            The message type.
     * @param args
     *            The arguments.
     */
    void logArgs(String type, String[] args);

    /**
     * Logs a pair of texts.
     * 
     * @param message
     *            The first text.
     * @param format
     *            The second text.
     */
    void logPair(String message, String format);

    /**
     * Logs another pair of texts.
     * 
     * @param type
     *            The first text.
     * @param message
     *            The second text.
     */
    void logText(String type, String message);

    /**
     * Logs an error message.
     * 
     * @param message
     *            The message to log.
     */
    void error(String message);

    /**
     * Logs a debug message.
     * 
     * @param message
     *            The message to log.
     */
    void debug(String message);

    /**
     * Logs a fatal message.
     * 
     * @param message
     *            The message to log.
     */
    void fatal(String message);

    /**
     * Logs an info message.
     * 
     * @param message
     *            The message to log.
     */
    void info(String message);

    /**
     * Logs a warning message.
     * 
     * @param message
     *            The message to log.
     */
    void warn(String message);

    /**
     * Logs a trace message.
     * 
     * @param message
     *            The message to log.
     */
    void trace(String message);
    
    /**
     * Logs an SQL statement.
     * 
     * @param name
     *            The name.
     * @param sql
     *            The logged SQL statement.
     * @param recordCount
     *            The record count.
     * @param isError
     *            whether the current statement is error or normal statement
     */
    public void logSql(String name, String sql, String recordCount, boolean isError);

    /**
     * Logs an SQL statement with its parameter values.
     * 
     * @param name
     *            The name.
     * @param sql
     *            The logged SQL statement.
     * @param parameterizedValues
     *            parameterized values
     * @param isError
     *            whether the current statement is error or normal statement
     */
    public void logSqlWithParams(String name, String sql, String parameterizedValues, boolean isError);
    
}
