package LorbeVel;

import java.math.BigDecimal;

/**
 * The short-named text helpers that data source settings are read through; each forwards to the
 * {@link StringUtils} member that does the same.
 */
final class kof {
	private kof() {
	}

	/** A boolean setting: def when the text is empty or not a boolean. */
	static boolean c(String s, boolean def) {
		return StringUtils.toBoolean(s, def);
	}

	/** An integer setting: def when the text is empty or not a number. */
	static int a(String s, int def) {
		return StringUtils.toInt(s, def);
	}

	/** A text setting: def when the text is null or empty. */
	static String l(String s, String def) {
		return StringUtils.defaultIfEmpty(s, def);
	}

	/** True for null, empty or blank text. */
	static boolean M(String s) {
		return StringUtils.isBlank(s);
	}

	/** Equal names, ignoring case. */
	static boolean p(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	/** The decimal text of a number. */
	static String b(int i) {
		return StringUtils.intToString(i);
	}

	/** The directory part of a path: the text before its last separator. */
	static String o(String path) {
		return StringUtils.getDirectory(path);
	}

	/**
	 * A currency amount as a plain decimal number: currency signs, grouping separators and blanks
	 * are dropped ("$1,234.50" gives "1234.50"); text that is no amount is returned as it is.
	 */
	static String F(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		boolean negative = t.startsWith("(") && t.endsWith(")");
		String digits = t.replaceAll("[^0-9.\\-]", "");
		try {
			BigDecimal amount = new BigDecimal(digits);
			return (negative ? amount.negate() : amount).toPlainString();
		} catch (NumberFormatException ex) {
			return s;
		}
	}
}
