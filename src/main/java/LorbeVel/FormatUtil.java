package LorbeVel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

/**
 * Argument helpers of the SQL and formatter functions: an argument as text or number with a default
 * for null or unparsable values, and results in the form the functions return.
 */
final class FormatUtil {
	/** Whether block ciphers may use keys shorter than 112 bits. */
	static boolean shortKeysAllowed = false;

	private FormatUtil() {
	}

	/** The argument as text; def when it is null. */
	static String asString(Object arg, String def) {
		return arg == null ? def : arg.toString();
	}

	static String toText(Object arg, String def) {
		return asString(arg, def);
	}

	static String toStringValue(Object arg, String def) {
		return asString(arg, def);
	}

	/** The argument as a number; null when it is null, empty or not a number. */
	private static BigDecimal toDecimal(Object arg) {
		if (arg == null) {
			return null;
		}
		if (arg instanceof BigDecimal) {
			return (BigDecimal) arg;
		}
		if (arg instanceof Number) {
			return new BigDecimal(arg.toString());
		}
		if (arg instanceof Boolean) {
			return ((Boolean) arg) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = arg.toString().trim();
		if (s.length() == 0) {
			return null;
		}
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	static int toInt(Object arg, int def) {
		if (arg instanceof Number && !(arg instanceof BigDecimal)) {
			return ((Number) arg).intValue();
		}
		BigDecimal d = toDecimal(arg);
		return d == null ? def : d.intValue();
	}

	static int asInt(Object arg, int def) {
		return toInt(arg, def);
	}

	static long toLong(Object arg, long def) {
		if (arg instanceof Number && !(arg instanceof BigDecimal)) {
			return ((Number) arg).longValue();
		}
		BigDecimal d = toDecimal(arg);
		return d == null ? def : d.longValue();
	}

	static double toDouble(Object arg, double def) {
		if (arg instanceof Number) {
			return ((Number) arg).doubleValue();
		}
		BigDecimal d = toDecimal(arg);
		return d == null ? def : d.doubleValue();
	}

	static double asDouble(Object arg, double def) {
		return toDouble(arg, def);
	}

	/** The argument as a date/time: a DateTimeValue, a Date or a parsed text; def when it is null or empty. */
	static DateTimeValue toDateTime(Object arg, DateTimeValue def) {
		if (arg == null) {
			return def;
		}
		if (arg instanceof DateTimeValue) {
			return (DateTimeValue) arg;
		}
		if (arg instanceof java.util.Date) {
			return new DateTimeValue((java.util.Date) arg);
		}
		String s = arg.toString().trim();
		return s.length() == 0 ? def : DateTimeValue.parse(s);
	}

	static DateTimeValue asDateTime(Object arg, DateTimeValue def) {
		return toDateTime(arg, def);
	}

	static DateTimeValue convert(Object arg, DateTimeValue def) {
		return toDateTime(arg, def);
	}

	/**
	 * A numeric result rounded to scale decimals: a whole number (scale 0) is returned as a Long,
	 * any other as a Double.
	 */
	static Object toResult(Double value, int scale) {
		if (value == null || value.isNaN() || value.isInfinite()) {
			return value;
		}
		BigDecimal d = new BigDecimal(value.toString()).setScale(Math.max(0, scale), RoundingMode.HALF_UP);
		return scale <= 0 ? (Object) Long.valueOf(d.longValue()) : (Object) Double.valueOf(d.doubleValue());
	}

	/** The value as text; empty for null. */
	static String formatString(String value) {
		return value == null ? "" : value;
	}

	/** Appends len bytes of data from offset, read as UTF-8 text, to buffer. */
	static void appendDecoded(TextBuffer3 buffer, byte[] data, int offset, int len) {
		buffer.append(new String(data, offset, len, StandardCharsets.UTF_8));
	}

	static String nameOf(Object o) {
		return StringUtils.nameOf(o);
	}
}
