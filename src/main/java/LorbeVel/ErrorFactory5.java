package LorbeVel;

/**
 * Helpers that build an ErrorMessage with a category and wrap it as an HttpException.
 */
public class ErrorFactory5 extends ErrorFactory2 {

    public static HttpException create(ErrorCategory category, String message, Object... args)
    {
        // Uses extended error code 0 when none is given.
        return ErrorFactory5.createWithCode(category, 0, message, args);
    }

    public static HttpException createWithCode(ErrorCategory category, int extendedErrorCode, String message, Object... args)
    {
        return ErrorFactory2.toException(ErrorMessage.builder(message, args).withCategory(category).withCode(extendedErrorCode).build());
    }

    public static HttpException createWithCause(ErrorCategory category, Exception cause, String message, Object... args) {
        // Keeps the original exception as the cause; no extended code is set.
        return ErrorFactory2.toExceptionWithCause(cause, ErrorMessage.builder(message, args).withCategory(category).build());
    }

}
