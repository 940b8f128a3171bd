package LorbeVel;

/**
 * Static shortcuts that make the driver's exceptions from a message template and its arguments
 * ("{0}", "{1}"...), optionally with a category and a detailed error code.
 */
public class ErrorFactory {

    public static String message(String text) {
        return MessageUtil.format(null, text);
    }

    public static String formatMessage(String template, Object... args) {
        return MessageUtil.format(null, template, args);
    }

    public static ErrorBuilder.Builder builder(String template, Object... args) {
        return new ErrorBuilder.Builder().withMessage(template, args);
    }

    public static HttpErrorException create(ErrorBuilder error) {
        return ExceptionWrapper.create(error);
    }

    public static HttpErrorException create(String template, Object... args) {
        return create(builder(template, args).build());
    }

    /**
     * An error named by a string code (e.g. a function or column name).
     */
    public static ODataException create(String errorCode, String template, Object... args) {
        return new ODataException(errorCode, formatMessage(template, args));
    }

    public static HttpErrorException create(int code, String template, Object... args) {
        return create(builder(template, args).code(code).build());
    }

    public static HttpErrorException create(ErrorCategory category, String template, Object... args) {
        return create(builder(template, args).category(category).build());
    }

    public static HttpErrorException create(ErrorCategory category, int code, String template, Object... args) {
        return create(builder(template, args).category(category).code(code).build());
    }

    public static ODataException createError(String errorCode, String message) {
        return new ODataException(errorCode, message);
    }

    public static HttpErrorException createError(ErrorCategory category, int code, String template, Object... args) {
        return create(category, code, template, args);
    }

    public static HttpErrorException illegalArgument(String template, Object... args) {
        return create(builder(template, args).category(ErrorCategory.CORE).build());
    }

    public static HttpErrorException illegalState(String template, Object... args) {
        return create(builder(template, args).category(ErrorCategory.CORE).build());
    }

    public static HttpErrorException wrap(Throwable fault, ErrorCategory category) {
        return ExceptionWrapper.wrap(fault, category);
    }

    public static HttpErrorException wrap(Throwable fault, String message) {
        return ExceptionWrapper.wrapWithMessage(fault, message);
    }

    public static HttpErrorException wrap(Throwable fault) {
        return ExceptionWrapper.wrap(fault);
    }

    public static boolean isRetryable(Throwable fault) {
        return ExceptionWrapper.isRetryable(fault);
    }

    public static String getErrorCode(Throwable fault) {
        return ExceptionWrapper.getErrorCode(fault);
    }
}
