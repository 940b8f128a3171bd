package LorbeVel;

/**
 * A finished error description, as built by ErrorBuilder.Builder: code, category, message and
 * properties of an error reported by the data source or the driver.
 */
public class DataSourceException extends ErrorBuilder {

    public DataSourceException(String message) {
        super(message);
    }

    public DataSourceException(int code, String message) {
        super(code, message);
    }

    public DataSourceException(ErrorCategory category, String message) {
        super(category, message);
    }

    public DataSourceException(ErrorCategory category, int code, String message) {
        super(category, code, message);
    }

    public DataSourceException(ErrorBuilder other) {
        super(other);
    }
}
