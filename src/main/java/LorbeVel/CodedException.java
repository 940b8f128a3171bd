package LorbeVel;

/**
 * <p>
 * CodedException Exception
 * </p>
 * <p>
 * An exception with a detailed message and a numeric error code.
 * </p>
 */

public class CodedException extends RuntimeException {
    //
    // Instance Members
    private int code = 0;

    //
    // Accessors
    public static String messageOf(Throwable fault) {
        return fault.getMessage();
    } // function: messageOf

    static int codeOf(Throwable fault) {
        // Anything that is not a CodedException gets the default code 700.
        int value = 700;

        if (fault instanceof CodedException)
            value = ((CodedException) fault).getCode();

        return value;
    } // function: codeOf

    private static String messageFor(Throwable fault) {
        String msg = "";

        if (fault instanceof CodedException)
            msg = ((CodedException) fault).getMessage();
        else
            msg = "System error: " + messageOf(fault);

        return msg;
    } // function: messageFor

    //
    // Constructors
    public CodedException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    } // constructor

    public CodedException(int code, String message) {
        this(null, code, message);
    } // constructor

    public CodedException(String message) {
        // A message without a code gets code 0, which differs from the 700 used for wrapped
        // foreign causes.
        this(0, message);
    } // constructor

    public CodedException(Throwable cause, String message) {
        this(cause, codeOf(cause), message);
    } // constructor

    public CodedException(Throwable cause) {
        this(cause, messageFor(cause));
    } // constructor

    //
    // Instance Accessors
    public int getCode() {
        return code;
    } // get: code

    //
    // Interface: Object
    @Override
    public String toString() {
        // The output is formatted as "[code] message", for example "[700] System error: x".
        StringBuilder text = new StringBuilder();

        // add error code
        text.append("[").append(getCode()).append("]");

        // add text of message
        text.append(' ').append(getMessage());

        return text.toString();
    } // toString
} // class: CodedException
