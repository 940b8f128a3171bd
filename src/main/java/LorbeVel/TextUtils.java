package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Text helpers of the OData and SQL code, sharing StringUtils.
 */
final class TextUtils {
	private TextUtils() {
	}

	static boolean isEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	static String ifEmpty(String s, String def) {
		return StringUtils.defaultIfEmpty(s, def);
	}

	static boolean equalsIgnoreCase(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static boolean equals(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static boolean parseBoolean(String s, boolean def) {
		return StringUtils.toBoolean(s, def);
	}

	static boolean toBoolean(String s, boolean def) {
		return StringUtils.toBoolean(s, def);
	}

	static String replace(String s, String find, String with) {
		return StringUtils.replace(s, find, with);
	}

	static String[] split(String s, String sep) {
		return StringUtils.split(s, sep);
	}

	static String htmlEncode(String s) {
		return StringUtils.escapeHtml(s);
	}

	static String toText(StringBuilder sb) {
		return sb == null ? null : sb.toString();
	}

	/** Whether item is one of the comma-separated items of list. */
	static boolean containsItem(String list, String item, boolean ignoreCase) {
		return StringUtils.contains(StringUtils.split(list, true, ",", true), item, ignoreCase);
	}

	/** The number of bytes of the text in UTF-8. */
	static int octetLength(CharSequence s) {
		return s == null ? 0 : s.toString().getBytes(StandardCharsets.UTF_8).length;
	}

	static void parseQuery(String query, Vector<String> names, Vector<String> values) {
		StringUtils.splitQuery(query, names, values);
	}
}
