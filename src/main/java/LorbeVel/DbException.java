package LorbeVel;

/**
 * Makes the exceptions of the SQL engine: errors of a category with a message template, and
 * wrappers for faults raised while running a statement.
 */
public class DbException {

    public static HttpErrorException create(ErrorCategory category, String template, Object... args) {
        return ErrorFactory.create(category, template, args);
    }

    public static HttpErrorException createFormatted(ErrorCategory category, String template, Object... args) {
        return create(category, template, args);
    }

    public static HttpErrorException fromError(ErrorBuilder error) {
        return ExceptionWrapper.create(error);
    }

    public static HttpErrorException createWithCause(ErrorCategory category, Throwable cause, String template, Object... args) {
        return ExceptionWrapper.wrapCause(cause, ErrorFactory.builder(template, args).category(category).build());
    }

    /**
     * The fault as a driver error; a driver error is returned as it is.
     */
    public static ODataException wrap(Throwable fault) {
        if (fault instanceof ODataException)
            return (ODataException) fault;
        return ExceptionWrapper.wrap(fault);
    }

    /**
     * The fault as an error of the given category.
     */
    public static HttpErrorException wrap(Throwable fault, ErrorCategory category) {
        return ExceptionWrapper.wrap(fault, category);
    }

    /**
     * Faults that end the statement at once: errors of the virtual machine (out of memory and
     * the like) and interruption.
     */
    public static boolean isFatal(Throwable fault) {
        for (Throwable t = fault; t != null; t = t.getCause()) {
            if (t instanceof Error || t instanceof InterruptedException)
                return true;
            if (t.getCause() == t)
                break;
        }
        return false;
    }
}
