package LorbeVel;

/**
 * An error description of a category, with an optional detailed code, as used by the XML and
 * resource loaders; as a JDBC warning (SqlErrors.chainWarnings) it also carries the exception it
 * comes from, if any.
 */
public class ErrorInfo extends DataSourceException {
    private Throwable cause = null;

    public ErrorInfo(ErrorCategory category, String message) {
        super(category, message);
    }

    public ErrorInfo(ErrorCategory category, int code, String message) {
        super(category, code, message);
    }

    public ErrorInfo(ErrorCategory category, int code, String message, Throwable cause) {
        super(category, code, message);
        this.cause = cause;
    }

    /**
     * The exception this error comes from, or null.
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * The SQL state of the error's category; HY000 when it has none.
     */
    public String getSqlState() {
        return getCategory() == null ? "HY000" : getCategory().getSqlState();
    }
}
