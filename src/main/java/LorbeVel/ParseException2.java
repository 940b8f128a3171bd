package LorbeVel;

/**
 * Unchecked wrapper for a checked error, so callers need not declare it.
 */
public class ParseException2 extends RuntimeException {
	public ParseException2(Throwable cause) {
		super(StringUtils.getMessage(cause), cause);
	}

	public ParseException2(String message) {
		super(message);
	}
}
