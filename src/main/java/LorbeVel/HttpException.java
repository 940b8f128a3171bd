package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * An ODataException made from an ErrorBuilder: it carries the error's detailed code, category,
 * message, HTTP status and properties, the response body if any, and whether (and after how many
 * milliseconds) the request may be retried.
 */
public class HttpException extends ODataException {
    private final ErrorBuilder error;
    private String body = null;
    private boolean retryable = false;
    private int retryDelay = -1;

    public HttpException(ErrorBuilder error) {
        this(error, null);
    }

    public HttpException(ErrorBuilder error, Throwable cause) {
        super(error.getCode(), error.getMessage(), cause);
        this.error = error;
    }

    public ErrorBuilder getError() {
        return error;
    }

    public List<DataSourceException> getErrors() {
        List<DataSourceException> errors = new ArrayList<DataSourceException>();
        errors.add(error instanceof DataSourceException ? (DataSourceException) error : error.build());
        return errors;
    }

    public ErrorCategory getCategory() {
        return error.getCategory();
    }

    public int getStatus() {
        return error.getStatus();
    }

    /**
     * The "exception.code" property (the service's own code, e.g. "404"), else the string code.
     */
    @Override
    public String getErrorCode() {
        String code = error.getProperty("exception.code");
        return code != null ? code : super.getErrorCode();
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public HttpException setRetryable(boolean retryable) {
        this.retryable = retryable;
        return this;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(int millis) {
        this.retryDelay = millis;
    }

    /**
     * Logs the message, code and properties of this error, then the cause, at the error level.
     */
    public void logTo(AbstractLogger logger, LogCategory category) {
        StringBuilder text = new StringBuilder();
        text.append(getMessage()).append(" [code: ").append(getCode());
        if (error.getCategory() != null)
            text.append(", category: ").append(error.getCategory().getMessage());
        text.append(']');
        for (java.util.Map.Entry<String, Object> property : error.getProperties().entrySet())
            text.append("\r\n").append(property.getKey()).append(": ").append(property.getValue());
        if (getCause() != null)
            text.append("\r\nCause: ").append(StringUtils.getMessage(getCause()));
        logger.log(1, category, text.toString());
    }
}
