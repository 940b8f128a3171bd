package LorbeVel;

/**
 * Makes the errors of the OData layer from a message template and its arguments.
 */
public class ODataErrors {
    public static HttpErrorException newError(int code, String template, Object... args) {
        return ErrorFactory.create(code, template, args);
    }

    public static ODataException create(String errorCode, String template, Object... args) {
        return ErrorFactory.create(errorCode, template, args);
    }
}
