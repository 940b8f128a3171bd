package LorbeVel;

/**
 * Argument helpers of the SQL functions and the query code, sharing FormatUtil.
 */
final class ArgUtil {
	private ArgUtil() {
	}

	static String asString(Object arg, String def) {
		return FormatUtil.asString(arg, def);
	}

	static int toInt(Object arg, int def) {
		return FormatUtil.toInt(arg, def);
	}

	static double toDouble(Object arg, double def) {
		return FormatUtil.toDouble(arg, def);
	}

	static DateTimeValue asDateTime(Object arg, DateTimeValue def) {
		return FormatUtil.toDateTime(arg, def);
	}

	/** Whether a page number asks for all rows (a negative number). */
	static boolean isUnlimited(int page) {
		return page < 0;
	}
}
