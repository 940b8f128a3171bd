package LorbeVel;

/**
 * Driver messages: the ErrorFactory2 helpers (texts translated for the current language, then
 * "{0}", "{1}"... filled in, and errors made from them) under the name most callers use, plus a
 * few more shortcuts.
 */
public class Messages extends ErrorFactory2 {

    /** The translator of the driver messages. */
    public static final StringTransformer RESOURCES = instance;

    protected Messages() {
    }

    public static String get(String text, Object... args) {
        return format(text, args);
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isNullOrEmpty(s);
    }

    /** An error with the translated message. */
    public static HttpErrorException error(String text, Object... args) {
        return ExceptionWrapper.create(messageBuilder(text, args).build());
    }

    /**
     * An error named by a string code (e.g. a function name) with the translated message; the
     * arguments come as an array, so a text with string arguments takes the overload above.
     */
    public static ODataException error(String errorCode, String text, Object[] args) {
        return new ODataException(errorCode, format(text, args));
    }

    public static HttpErrorException formatError(String text, Object... args) {
        return error(text, args);
    }

    public static HttpErrorException newException(String text, Object... args) {
        return error(text, args);
    }

    /** An error of a connection property value. */
    public static HttpErrorException newPropertyException(String text, Object... args) {
        return ExceptionWrapper.create(messageBuilder(text, args).category(ErrorCategory.CORE).build());
    }

    /** An error of the data source's data, e.g. an unknown type. */
    public static HttpErrorException createError(String text, Object... args) {
        return ExceptionWrapper.create(messageBuilder(text, args).category(ErrorCategory.DATA_SOURCE).build());
    }
}
