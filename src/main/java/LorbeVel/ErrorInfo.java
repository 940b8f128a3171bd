package LorbeVel;

/**
 * An error description of a category, with an optional detailed code, as used by the XML and
 * resource loaders.
 */
public class ErrorInfo extends DataSourceException {
    public ErrorInfo(ErrorCategory category, String message) {
        super(category, message);
    }

    public ErrorInfo(ErrorCategory category, int code, String message) {
        super(category, code, message);
    }
}
