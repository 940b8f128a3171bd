package LorbeVel;

/**
 * Error raised while reading or writing structured data, with a numeric error code.
 */
public class ParseException extends RuntimeException {
	private final int code;

	public ParseException(Throwable cause, int code, String message) {
		super(message, cause);
		this.code = code;
	}

	public ParseException(int code, String message) {
		this(null, code, message);
	}

	public ParseException(String message) {
		this(null, 0, message);
	}

	public ParseException(Throwable cause) {
		this(cause, cause instanceof ParseException ? ((ParseException) cause).getCode() : 0, describe(cause));
	}

	public int getCode() {
		return code;
	}

	/** The message of an error, or its class name when it has none. */
	public static String describe(Throwable t) {
		return StringUtils.getMessage(t);
	}
}
