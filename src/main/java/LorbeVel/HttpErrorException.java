package LorbeVel;

/**
 * The HttpException the driver raises for a failed request; it may hold the fault object the
 * service returned (for example a SOAP fault).
 */
public class HttpErrorException extends HttpException {
    private Object fault = null;

    public HttpErrorException(ErrorBuilder error) {
        super(error);
    }

    public HttpErrorException(ErrorBuilder error, Throwable cause) {
        super(error, cause);
    }

    public Object getFault() {
        return fault;
    }

    public HttpErrorException setFault(Object fault) {
        this.fault = fault;
        return this;
    }

    @Override
    public HttpErrorException setRetryable(boolean retryable) {
        super.setRetryable(retryable);
        return this;
    }
}
