package LorbeVel;

import java.sql.SQLException;

/**
 * SQLException with a driver message, plus helpers that format message templates ("{0}",
 * "{1}"...) and make errors from them.
 */
public class ErrorMessage extends SQLException {
    /** The translator used for driver messages. */
    public static final StringTransformer BUNDLE = ErrorMessages.INSTANCE;

    public ErrorMessage(String message) {
        super(message);
    }

    public static String format(String template, Object... args) {
        return MessageUtil.format(BUNDLE, template, args);
    }

    public static ODataException createError(String errorCode, String template, Object... args) {
        return new ODataException(errorCode, format(template, args));
    }

    public static ODataException createException(String errorCode, String template, Object... args) {
        return createError(errorCode, template, args);
    }

    public static ErrorBuilder.Builder builder(String template, Object... args) {
        return new ErrorBuilder.Builder().message(BUNDLE, template, args);
    }
}
