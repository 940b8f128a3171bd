package LorbeVel;

/**
 * Turns error descriptions (ErrorBuilder) and foreign exceptions into the driver's
 * HttpErrorException, and answers questions about such errors (auth error, not found, retryable,
 * service code).
 */
public class ExceptionWrapper {
    /** Detailed code of a resource that was not found (storage category). */
    static final int NOT_FOUND = 524290;

    public static HttpErrorException create(ErrorBuilder error) {
        return new HttpErrorException(error);
    }

    public static HttpErrorException wrap(ErrorBuilder error) {
        return create(error);
    }

    public static HttpErrorException wrap(String message) {
        return create(new ErrorBuilder(message));
    }

    public static HttpErrorException fromError(ErrorBuilder error) {
        return create(error);
    }

    public static HttpErrorException toException(ErrorBuilder error) {
        return create(error);
    }

    /**
     * The error itself when it already is an HttpErrorException; otherwise a new one with the
     * fault's message (and, for an HttpException, its code and properties) and the fault as cause.
     */
    public static HttpErrorException wrap(Throwable fault) {
        if (fault instanceof HttpErrorException)
            return (HttpErrorException) fault;
        return wrapCause(fault, ErrorBuilder.from(fault).build());
    }

    public static HttpErrorException wrap(Throwable fault, ErrorBuilder error) {
        return wrapCause(fault, error);
    }

    /**
     * The fault wrapped as an error of the given category.
     */
    public static HttpErrorException wrap(Throwable fault, ErrorCategory category) {
        return wrapCause(fault, ErrorBuilder.from(fault).category(category).build());
    }

    public static HttpErrorException wrapWith(Throwable fault, ErrorBuilder error) {
        return wrapCause(fault, error);
    }

    public static HttpErrorException wrapCause(Throwable fault, ErrorBuilder error) {
        HttpErrorException result = new HttpErrorException(error, fault);
        if (fault instanceof HttpException)
            result.setRetryable(((HttpException) fault).isRetryable());
        return result;
    }

    public static HttpErrorException wrapCause(ErrorBuilder error) {
        return create(error);
    }

    public static HttpErrorException wrapWithCause(Throwable fault, ErrorBuilder error) {
        return wrapCause(fault, error);
    }

    public static HttpErrorException wrapWithCause(ErrorBuilder error, Throwable fault) {
        return wrapCause(fault, error);
    }

    /**
     * With no error given, the error is made from the fault.
     */
    public static HttpErrorException wrapException(ErrorBuilder error, Throwable fault) {
        if (error == null)
            return wrap(fault);
        return wrapCause(fault, error);
    }

    /**
     * The fault with the message replaced, keeping its code and properties.
     */
    public static HttpErrorException wrapWithMessage(Throwable fault, String message) {
        return wrapCause(fault, ErrorBuilder.from(fault).message(message).build());
    }

    /**
     * The fault wrapped as an error that may be retried.
     */
    public static HttpErrorException wrapRetryable(Throwable fault) {
        return wrapCause(fault, ErrorBuilder.from(fault).build()).setRetryable(true);
    }

    /**
     * The exception with its error replaced by the given one; the exception becomes the cause.
     */
    public static HttpErrorException withError(Throwable fault, ErrorBuilder error) {
        return wrapCause(fault, error);
    }

    public static HttpErrorException retryableError(ErrorBuilder error, Throwable fault) {
        return wrapCause(fault, error).setRetryable(true);
    }

    /**
     * An error telling the access token expired; it may be retried once the token is refreshed.
     */
    public static HttpErrorException tokenExpired(ErrorBuilder error, Throwable fault) {
        return retryableError(copyWith(error, ErrorCategory.OAUTH, 0), fault);
    }

    public static HttpErrorException unauthorized(ErrorBuilder error, Throwable fault) {
        return wrapCause(fault, copyWith(error, ErrorCategory.OAUTH, 401));
    }

    public static HttpErrorException entityNotFound(ErrorBuilder error) {
        return create(copyWith(error, null, 404));
    }

    public static HttpErrorException keyNotFound(ErrorBuilder error, Throwable fault) {
        return wrapCause(fault, copyWith(error, null, 404));
    }

    private static ErrorBuilder copyWith(ErrorBuilder error, ErrorCategory category, int status) {
        ErrorBuilder.Builder copy = ErrorBuilder.copyOf(error);
        if (category != null)
            copy.category(category);
        if (status != 0)
            copy.status(status);
        return copy.build();
    }

    public static void setRetryDelay(HttpException error, int millis) {
        error.setRetryDelay(millis);
    }

    public static boolean isConnectorException(Throwable fault) {
        return fault instanceof ODataException && !(fault instanceof HttpException);
    }

    public static boolean isHttpException(Throwable fault) {
        return fault instanceof HttpException;
    }

    /**
     * A driver error that only wraps another driver error and is passed on unchanged.
     */
    public static boolean isPassThrough(Throwable fault) {
        return fault instanceof ODataException && fault.getCause() instanceof ODataException;
    }

    /**
     * A "not found" error: the request had nothing to return.
     */
    public static boolean isEmptyResult(Throwable fault) {
        HttpException error = findCause(fault);
        return error != null && (error.getCode() == NOT_FOUND || error.getStatus() == 404);
    }

    public static boolean isRetryable(Throwable fault) {
        return fault instanceof HttpException && ((HttpException) fault).isRetryable();
    }

    public static boolean isAuthError(Throwable fault) {
        if (!(fault instanceof HttpException))
            return false;
        HttpException error = (HttpException) fault;
        ErrorCategory category = error.getCategory();
        return (category != null && category.getCode() == ErrorCategory.OAUTH.getCode())
                || error.getStatus() == 401 || error.getStatus() == 403;
    }

    public static boolean isRequestError(Throwable fault) {
        int status = fault instanceof HttpException ? ((HttpException) fault).getStatus() : 0;
        return status >= 400 && status < 500;
    }

    public static boolean isServiceError(Throwable fault) {
        int status = fault instanceof HttpException ? ((HttpException) fault).getStatus() : 0;
        return status >= 500 && status < 600;
    }

    /**
     * The server could not be reached: the cause chain holds a refused or timed-out connection or
     * an unknown host.
     */
    public static boolean isConnectionFailure(Throwable fault) {
        for (Throwable t = fault; t != null; t = t.getCause()) {
            if (t instanceof java.net.ConnectException || t instanceof java.net.UnknownHostException
                    || t instanceof java.net.NoRouteToHostException || t instanceof java.net.SocketTimeoutException
                    || t instanceof java.net.http.HttpConnectTimeoutException)
                return true;
            if (t.getCause() == t)
                break;
        }
        return false;
    }

    /**
     * The first HttpException in the cause chain of the fault, the fault included; null if none.
     */
    public static HttpException findCause(Throwable fault) {
        for (Throwable t = fault; t != null; t = t.getCause()) {
            if (t instanceof HttpException)
                return (HttpException) t;
            if (t.getCause() == t)
                break;
        }
        return null;
    }

    /**
     * The service's code of the error ("exception.code", e.g. "404"), or null.
     */
    public static String getErrorCode(Throwable fault) {
        if (fault instanceof ODataException)
            return ((ODataException) fault).getErrorCode();
        return null;
    }

    /**
     * The HTTP status of the failed request as text, else the service's code.
     */
    public static String getStatusCode(Throwable fault) {
        HttpException error = findCause(fault);
        if (error == null)
            return getErrorCode(fault);
        return error.getStatus() > 0 ? String.valueOf(error.getStatus()) : error.getErrorCode();
    }
}
