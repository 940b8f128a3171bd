package LorbeVel;

/**
 * A CodedException raised by the protocol and crypto code: a message with a numeric error code
 * (for example 301 when the connection was lost), plus helpers that describe any Throwable.
 */
public class SshException extends CodedException {

    public SshException(Throwable cause, int code, String message) {
        super(cause, code, message);
    }

    public SshException(int code, String message) {
        super(code, message);
    }

    public SshException(String message) {
        super(message);
    }

    public SshException(Throwable cause, String message) {
        super(cause, message);
    }

    public SshException(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return getCode();
    }

    /**
     * Text that describes the fault for an error message: its message, or its class name when it
     * has none.
     */
    public static String describe(Throwable fault) {
        return StringUtils.getMessage(fault);
    }

    public static String getDetails(Throwable fault) {
        return describe(fault);
    }
}
