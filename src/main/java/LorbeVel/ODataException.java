package LorbeVel;

/**
 * A ConnectorException that names its error by a string code (the component or reason, e.g.
 * "rsb:item") and may carry a detail text, such as the file and line an error came from, and a
 * numeric code (0 when none was given).
 */
public class ODataException extends ConnectorException {
    private int code = 0;

    public ODataException(String errorCode, String message) {
        super(errorCode, message);
    }

    public ODataException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    /**
     * The detail is kept as given; ElementException passes "\n File: ...\n Line: ..." here.
     */
    public ODataException(String errorCode, String message, String detail) {
        super(errorCode, message, detail);
    }

    public ODataException(int code, String message, String detail) {
        super(null, message, detail);
        this.code = code;
    }

    public ODataException(int code, String message, Throwable cause) {
        super(null, message, cause);
        this.code = code;
    }

    /**
     * The numeric code, 0 when the error was created with a string code only.
     */
    public int getCode() {
        return code;
    }

    /**
     * The string code; a purely numeric error gives its number as text.
     */
    public String getErrorCode() {
        String source = getSource();
        return source != null ? source : String.valueOf(code);
    }

    public String getDetail() {
        return getFullMessage();
    }

    public String getDetails() {
        return getFullMessage();
    }
}
