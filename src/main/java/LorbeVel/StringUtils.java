package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Static helpers for text: null-safe comparison, splitting and joining, parsing with defaults,
 * message formatting, escaping and encoding, exception messages and small file helpers.
 */
final class StringUtils {
	static final String NEWLINE = "\r\n";
	static final String NEW_LINE = NEWLINE;
	static final BigDecimal DEFAULT_DECIMAL = BigDecimal.ZERO;

	/** Names of the certificate store types, their position is the store type number. */
	private static final String[] CERT_STORE_TYPES = { "USER", "MACHINE", "PFXFILE", "PFXBLOB", "JKSFILE", "JKSBLOB",
			"PEMKEY_FILE", "PEMKEY_BLOB", "PUBLIC_KEY_FILE", "PUBLIC_KEY_BLOB", "SSHPUBLIC_KEY_BLOB", "P7BFILE", "P7BBLOB",
			"SSHPUBLIC_KEY_FILE", "PPKFILE", "PPKBLOB", "XMLFILE", "XMLBLOB" };
	private static final String[] DAY_NAMES = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
	private static final SecureRandom RANDOM = new SecureRandom();

	private StringUtils() {
	}

	// ---- emptiness ----

	static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	static boolean isEmpty(String s) {
		return isNullOrEmpty(s);
	}

	/** An object is empty when it is null or its text is empty. */
	static boolean isEmpty(Object o) {
		return o == null || o.toString().length() == 0;
	}

	/** A flag counts as empty when it is not set. */
	static boolean isEmpty(boolean flag) {
		return !flag;
	}

	static boolean isNotEmpty(String s) {
		return !isNullOrEmpty(s);
	}

	static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Every value of the multi-valued parameter, in order. */
	static String[] getArray(Parameters params, String name) throws ODataException {
		String[] values = new String[params.count(name)];
		for (int i = 0; i < values.length; i++) {
			values[i] = params.getString(name, i);
		}
		return values;
	}

	static String defaultIfEmpty(String s, String def) {
		return isNullOrEmpty(s) ? def : s;
	}

	static String ifEmpty(String s, String def) {
		return defaultIfEmpty(s, def);
	}

	static String valueOrDefault(String s, String def) {
		return defaultIfEmpty(s, def);
	}

	static String orDefault(String s, String def) {
		return defaultIfEmpty(s, def);
	}

	static String getStringOr(String s, String def) {
		return defaultIfEmpty(s, def);
	}

	static String getString(String s, String def) {
		return defaultIfEmpty(s, def);
	}

	static String firstNonEmpty(String a, String b) {
		return defaultIfEmpty(a, b);
	}

	static String coalesce(String a, String b) {
		return defaultIfEmpty(a, b);
	}

	static String defaultIfBlank(String s, String def) {
		return isBlank(s) ? def : s;
	}

	static String defaultIfNull(String s, String def) {
		return s == null ? def : s;
	}

	static String defaultString(String s, String def) {
		return defaultIfNull(s, def);
	}

	static String firstNonNull(String a, String b) {
		return defaultIfNull(a, b);
	}

	// ---- comparison ----

	static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Compares the texts of two values without regard to case. */
	static boolean equalsIgnoreCase(Object a, Object b) {
		return equalsIgnoreCase(a == null ? null : a.toString(), b == null ? null : b.toString());
	}

	/** Compares the texts of two values with regard to case. */
	static boolean equals(Object a, Object b) {
		return equalsExact(a == null ? null : a.toString(), b == null ? null : b.toString());
	}

	static boolean equalsNoCase(Object a, String b) {
		return equalsIgnoreCase(a == null ? null : a.toString(), b);
	}

	static boolean equalsNoCase(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean isEqual(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean areEqual(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean textEquals(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean sameText(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean equalsText(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean equalsValue(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean valueEquals(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean isSameName(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean nameEquals(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean matchesName(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean matches(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean matchesIgnoreCase(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	/** Case-sensitive, null-safe comparison. */
	static boolean equalsExact(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	static boolean equal(String a, String b) {
		return equalsExact(a, b);
	}

	static boolean safeEquals(String a, String b) {
		return equalsExact(a, b);
	}

	static boolean nullSafeEquals(String a, String b) {
		return equalsExact(a, b);
	}

	static boolean equalsSafe(String a, String b) {
		return equalsExact(a, b);
	}

	static int compare(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareToIgnoreCase(b);
	}

	/** Compares two texts, with regard to case when caseSensitive is true. */
	static int compare(String a, String b, boolean caseSensitive) {
		if (a == null || b == null) {
			return compare(a, b);
		}
		return caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
	}

	static boolean bytesEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	static boolean regionMatches(String s, int offset, String other, int otherOffset, int len) {
		return s != null && other != null && s.regionMatches(true, offset, other, otherOffset, len);
	}

	/** Whether the rest of other from otherOffset appears in s at offset. */
	static boolean regionEquals(String s, int offset, String other, int otherOffset) {
		return other != null && regionMatches(s, offset, other, otherOffset, other.length() - otherOffset);
	}

	// ---- searching ----

	/** Whether s contains part, without regard to case. */
	static boolean contains(String s, String part) {
		return contains(s, part, true);
	}

	/** Whether s contains part, ignoring case when ignoreCase is true. */
	static boolean contains(String s, String part, boolean ignoreCase) {
		if (s == null || part == null) {
			return false;
		}
		return ignoreCase ? s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT)) : s.contains(part);
	}

	static boolean containsIgnoreCase(String s, String part) {
		return contains(s, part, true);
	}

	static boolean containsIgnoreCase(String s, String part, boolean ignoreCase) {
		return contains(s, part, ignoreCase);
	}

	static boolean containsText(String s, String part, boolean ignoreCase) {
		return contains(s, part, ignoreCase);
	}

	static boolean containsPhrase(String s, String part, boolean ignoreCase) {
		return contains(s, part, ignoreCase);
	}

	static boolean containsToken(String s, String part, boolean ignoreCase) {
		return contains(s, part, ignoreCase);
	}

	static boolean containsWord(String s, String part, boolean ignoreCase) {
		return contains(s, part, ignoreCase);
	}

	static boolean containsAny(String s, boolean ignoreCase, String... parts) {
		for (String part : parts) {
			if (contains(s, part, ignoreCase)) {
				return true;
			}
		}
		return false;
	}

	static int indexOf(String[] values, String value) {
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (equalsExact(values[i], value)) {
					return i;
				}
			}
		}
		return -1;
	}

	static int indexOfIgnoreCase(String[] values, String value) {
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (equalsIgnoreCase(values[i], value)) {
					return i;
				}
			}
		}
		return -1;
	}

	static boolean contains(String[] values, String value) {
		return indexOf(values, value) > -1;
	}

	static boolean contains(String[] values, String value, boolean ignoreCase) {
		return (ignoreCase ? indexOfIgnoreCase(values, value) : indexOf(values, value)) > -1;
	}

	static boolean arrayContains(String[] values, String value, boolean ignoreCase) {
		return contains(values, value, ignoreCase);
	}

	static boolean isOneOf(String[] values, String value, boolean ignoreCase) {
		return contains(values, value, ignoreCase);
	}

	static boolean matchesAny(String[] values, String value, boolean ignoreCase) {
		return contains(values, value, ignoreCase);
	}

	static boolean containsIgnoreCase(String[] values, String value) {
		return contains(values, value, true);
	}

	static boolean containsText(String[] values, String value) {
		return contains(values, value, true);
	}

	static boolean equalsText(String[] values, String value, boolean ignoreCase) {
		return contains(values, value, ignoreCase);
	}

	static boolean containsToken(String[] values, String value, boolean ignoreCase) {
		return contains(values, value, ignoreCase);
	}

	static boolean matches(String[] values, String value) {
		return contains(values, value, true);
	}

	static boolean startsWith(String s, String prefix) {
		return startsWith(s, prefix, false);
	}

	static boolean startsWith(String s, String prefix, boolean ignoreCase) {
		return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	static boolean startsWithIgnoreCase(String s, String prefix) {
		return startsWith(s, prefix, true);
	}

	static boolean endsWith(String s, String suffix) {
		return endsWith(s, suffix, false);
	}

	static boolean endsWith(String s, String suffix, boolean ignoreCase) {
		return s != null && suffix != null && s.length() >= suffix.length()
				&& s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	/** Whether path is prefix itself or lies below it ('/' or '.' separated). */
	static boolean startsWithPath(String path, String prefix, boolean ignoreCase) {
		if (!startsWith(path, prefix, ignoreCase)) {
			return false;
		}
		if (path.length() == prefix.length() || prefix.endsWith("/") || prefix.endsWith(".")) {
			return true;
		}
		char c = path.charAt(prefix.length());
		return c == '/' || c == '.' || c == '[';
	}

	static boolean matchesPath(String path, String other, boolean ignoreCase) {
		return startsWithPath(other, path, ignoreCase);
	}

	static boolean isPrefixPath(String prefix, String path) {
		return startsWith(path, prefix, true);
	}

	/** Matches text against a pattern where '*' stands for any run of characters and '?' for one. */
	static boolean wildcardMatch(String pattern, String text, boolean ignoreCase) {
		if (pattern == null || text == null) {
			return false;
		}
		String regex = globToRegex(pattern);
		return Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(text).matches();
	}

	/** Whether a name matches a file mask ('*', '?'), ignoring case. */
	static boolean matchesWildcard(String pattern, String name) {
		return wildcardMatch(pattern, name, true);
	}

	/** Whether a name filter holds a LIKE wildcard; with no escape given, '\' escapes. */
	static boolean isPattern(String s, String escape) {
		if (isNullOrEmpty(s)) {
			return false;
		}
		String esc = isNullOrEmpty(escape) ? "\\" : escape;
		for (int i = 0; i < s.length(); i++) {
			if (s.startsWith(esc, i)) {
				i += esc.length();
				continue;
			}
			char c = s.charAt(i);
			if (c == '%' || c == '_') {
				return true;
			}
		}
		return false;
	}

	/** Turns a SQL LIKE pattern ('%', '_') into a glob pattern ('*', '?'). */
	static String likeToPattern(String like) {
		if (like == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(like.length());
		for (int i = 0; i < like.length(); i++) {
			char c = like.charAt(i);
			if (c == '\\' && i + 1 < like.length()) {
				sb.append(like.charAt(++i));
			} else if (c == '%') {
				sb.append('*');
			} else if (c == '_') {
				sb.append('?');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	static String toLikePattern(String like) {
		return likeToPattern(like);
	}

	private static String globToRegex(String glob) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < glob.length(); i++) {
			char c = glob.charAt(i);
			if (c == '*') {
				sb.append(".*");
			} else if (c == '?') {
				sb.append('.');
			} else {
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return sb.toString();
	}

	// ---- case and normalizing ----

	static String toUpperCase(String s) {
		return s == null ? null : s.toUpperCase(Locale.ROOT);
	}

	static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}

	static String toLower(String s) {
		return toLowerCase(s);
	}

	/** s with its first letter in upper case. */
	static String capitalize(String s) {
		return isNullOrEmpty(s) ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
	}

	static String fold(String s) {
		return toUpperCase(s);
	}

	static String normalizeIdentifier(String s) {
		return toUpperCase(s);
	}

	static String normalizeCase(String s) {
		return toLowerCase(s);
	}

	static String normalizeKey(String s) {
		return toLowerCase(s);
	}

	static String toLookupKey(String s) {
		return toLowerCase(s);
	}

	/** s trimmed; null gives empty text. */
	static String normalize(String s) {
		return s == null ? "" : s.trim();
	}

	/** Trims s; when emptyAsNull is true an empty result gives null. */
	static String normalize(String s, boolean emptyAsNull) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		return emptyAsNull && t.length() == 0 ? null : t;
	}

	/** A name trimmed and without the quotes or brackets around it. */
	static String normalizeName(String s) {
		return s == null ? null : unquoteIdentifier(s.trim());
	}

	static String normalizeText(String s) {
		return s == null ? "" : s.trim();
	}

	static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** s trimmed, with control characters removed. */
	static String clean(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isISOControl(c)) {
				sb.append(c);
			}
		}
		return sb.toString().trim();
	}

	/** s without leading whitespace. */
	static String trimLeft(String s) {
		if (s == null) {
			return null;
		}
		int i = 0;
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return s.substring(i);
	}

	static String strip(String s) {
		return trim(s);
	}

	static String stripLeading(String s, char c) {
		if (s == null) {
			return null;
		}
		int i = 0;
		while (i < s.length() && s.charAt(i) == c) {
			i++;
		}
		return s.substring(i);
	}

	static String trimStart(String s, char c) {
		return stripLeading(s, c);
	}

	static String normalizeCharsetName(String charset) {
		if (isBlank(charset)) {
			return "UTF-8";
		}
		String c = charset.trim();
		if (c.length() > 1 && (c.charAt(0) == '"' || c.charAt(0) == '\'') && c.charAt(c.length() - 1) == c.charAt(0)) {
			c = c.substring(1, c.length() - 1);
		}
		try {
			return Charset.forName(c).name();
		} catch (RuntimeException ex) {
			return c;
		}
	}

	/** Keeps letters and digits only. */
	static String toAlphanumeric(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Replaces characters that may not appear in a name (file or column) with '_'. */
	static String sanitize(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
		}
		return sb.toString();
	}

	/**
	 * Makes a name safe: characters other than letters, digits and '_' become '_'; keepDots keeps '.',
	 * and trimUnderscores drops leading and trailing '_'.
	 */
	static String sanitizeName(String s, boolean keepDots, boolean trimUnderscores) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(Character.isLetterOrDigit(c) || c == '_' || (keepDots && c == '.') ? c : '_');
		}
		String r = sb.toString();
		if (trimUnderscores) {
			int a = 0;
			int b = r.length();
			while (a < b && r.charAt(a) == '_') {
				a++;
			}
			while (b > a && r.charAt(b - 1) == '_') {
				b--;
			}
			r = a < b ? r.substring(a, b) : r;
		}
		return r;
	}

	/** The last segment of a dotted or slashed name. */
	static String simplifyName(String s) {
		if (s == null) {
			return null;
		}
		int i = Math.max(s.lastIndexOf('.'), s.lastIndexOf('/'));
		return i < 0 ? s : s.substring(i + 1);
	}

	static String toSimpleName(String s) {
		return simplifyName(s);
	}

	/** The name without array index markers such as "[0]". */
	static String removeArrayIndexes(String s) {
		return s == null ? null : s.replaceAll("\\[\\d+\\]", "");
	}

	/** Whether s is a non-negative whole number (an array index). */
	static boolean isDigits(String s) {
		if (isNullOrEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	static boolean isInteger(String s) {
		if (isNullOrEmpty(s)) {
			return false;
		}
		int start = s.charAt(0) == '-' || s.charAt(0) == '+' ? 1 : 0;
		return start < s.length() && isDigits(s.substring(start));
	}

	static boolean isNumeric(String s) {
		if (isBlank(s)) {
			return false;
		}
		try {
			new BigDecimal(s.trim());
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/** A column size as written to the metadata: the trimmed size when it is a positive whole number, else "". */
	static String normalizeLength(String size) {
		return isBlank(size) || parseInt(size.trim(), 0) <= 0 ? "" : size.trim();
	}

	static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/** Whether a name is already quoted in brackets. */
	static boolean isEscaped(String s) {
		return s != null && s.length() > 1 && s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']';
	}

	static boolean isCurrencySymbol(char c) {
		return Character.getType(c) == Character.CURRENCY_SYMBOL;
	}

	/** Returns name, or name with a counter added, so that it is not yet in used (case-insensitive when asked); adds it to used. */
	static String uniqueName(HashSet<String> used, String name, boolean ignoreCase) {
		String candidate = name;
		int n = 1;
		while (used.contains(ignoreCase ? toLowerCase(candidate) : candidate)) {
			candidate = name + n++;
		}
		used.add(ignoreCase ? toLowerCase(candidate) : candidate);
		return candidate;
	}

	// ---- replace, pad, quote ----

	static String replace(String s, String find, String with) {
		if (s == null || isNullOrEmpty(find)) {
			return s;
		}
		return s.replace(find, with == null ? "" : with);
	}

	static String replaceLiteral(String s, String find, String with) {
		return replace(s, find, with);
	}

	/** Removes every occurrence of the characters in chars from s, putting with in their place. */
	static String restrict(String s, String chars, String with) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (chars.indexOf(c) >= 0) {
				sb.append(with);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	static String replaceAll(String s, String regex, String with) {
		return s == null ? null : s.replaceAll(regex, with);
	}

	static String replaceRegex(String s, String regex, String with) {
		return replaceAll(s, regex, with);
	}

	/** Pads s with spaces to width; on the left when left is true. */
	static String pad(String s, int width, boolean left) {
		String v = s == null ? "" : s;
		if (v.length() >= width) {
			return v;
		}
		StringBuilder sb = new StringBuilder(width);
		if (!left) {
			sb.append(v);
		}
		for (int i = v.length(); i < width; i++) {
			sb.append(' ');
		}
		if (left) {
			sb.append(v);
		}
		return sb.toString();
	}

	/** A JSON string literal for s, with quotes. */
	static String quoteJson(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		appendJsonEscaped(s, sb);
		return sb.append('"').toString();
	}

	/** A JSON value: the text as it is when raw (a value that matches its numeric type) or a number/boolean/null, else a quoted string. */
	static String toJsonValue(String s, boolean raw) {
		if (s == null) {
			return "null";
		}
		if (raw || s.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?") || "true".equals(s) || "false".equals(s) || "null".equals(s)) {
			return s;
		}
		return quoteJson(s);
	}

	private static void appendJsonEscaped(String s, StringBuilder sb) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
	}

	/** Appends s with '\' escapes for quotes, backslashes and (unless multiLine) line breaks. */
	static void appendEscaped(String s, boolean multiLine, StringBuilder sb) {
		if (s == null) {
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\' || c == '\'') {
				sb.append('\\').append(c);
			} else if (!multiLine && c == '\n') {
				sb.append("\\n");
			} else if (!multiLine && c == '\r') {
				sb.append("\\r");
			} else {
				sb.append(c);
			}
		}
	}

	/** Appends s in double quotes, escaped. */
	static void appendQuoted(String s, boolean multiLine, StringBuilder sb) {
		sb.append('"');
		appendEscaped(s, multiLine, sb);
		sb.append('"');
	}

	/** Removes one pair of surrounding double quotes. */
	static String unquoteIdentifier(String s) {
		if (s != null && s.length() > 1) {
			char f = s.charAt(0);
			char l = s.charAt(s.length() - 1);
			if ((f == '"' && l == '"') || (f == '[' && l == ']') || (f == '`' && l == '`')) {
				return s.substring(1, s.length() - 1);
			}
		}
		return s;
	}

	static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static String xmlEncode(String s) {
		return escapeXml(s);
	}

	static String escapeHtml(String s) {
		return escapeXml(s);
	}

	static String escapeValue(String s) {
		return escapeXml(s);
	}

	/** Decodes the XML/HTML character references and the common named entities. */
	static String decodeXml(String s) {
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi > i && semi - i <= 10) {
				String ent = s.substring(i + 1, semi);
				String rep = null;
				if (ent.startsWith("#x") || ent.startsWith("#X")) {
					try {
						rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
					} catch (RuntimeException ex) {
						rep = null;
					}
				} else if (ent.startsWith("#")) {
					try {
						rep = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
					} catch (RuntimeException ex) {
						rep = null;
					}
				} else if (ent.equals("lt")) {
					rep = "<";
				} else if (ent.equals("gt")) {
					rep = ">";
				} else if (ent.equals("amp")) {
					rep = "&";
				} else if (ent.equals("quot")) {
					rep = "\"";
				} else if (ent.equals("apos")) {
					rep = "'";
				} else if (ent.equals("nbsp")) {
					rep = "\u00a0";
				}
				if (rep != null) {
					sb.append(rep);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	static String decodeHtml(String s) {
		return decodeXml(s);
	}

	static String unescapeHtml(String s) {
		return decodeXml(s);
	}

	/** Decodes XML entities; when trim is true the result is trimmed. */
	static String unescape(String s, boolean trim) {
		String r = decodeXml(s);
		return trim && r != null ? r.trim() : r;
	}

	static String unescape(String s) {
		return unescape(s, false);
	}

	/** Decodes "_xHHHH_" escapes that XML names use for characters a name may not hold. */
	static String decodeXmlName(String s) {
		if (s == null || s.indexOf("_x") < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			if (i + 7 <= s.length() && s.startsWith("_x", i) && s.charAt(i + 6) == '_') {
				try {
					sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 7;
					continue;
				} catch (NumberFormatException ex) {
					// not an escape
				}
			}
			sb.append(s.charAt(i++));
		}
		return sb.toString();
	}

	static String unescapeName(String s) {
		return decodeXmlName(s);
	}

	/** An "_xHHHH_" escape for a character that may not appear in a name. */
	static String escapeChar(int c) {
		return String.format("_x%04X_", c & 0xFFFF);
	}

	/** Decodes '\' escapes (\n, \t, \", \\, \/, \\uXXXX ...) in a literal. */
	static String unescapeLiteral(String s) {
		if (s == null || s.indexOf('\\') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length()) {
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			switch (n) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				if (i + 4 < s.length()) {
					try {
						sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
						i += 4;
						break;
					} catch (NumberFormatException ex) {
						// fall through to the plain character
					}
				}
				sb.append(n);
				break;
			default: sb.append(n);
			}
		}
		return sb.toString();
	}

	/**
	 * A text value read from a JSON reader: surrounding quotes removed and escapes decoded when decode is
	 * true; null stays null.
	 */
	static String unquote(String s, boolean decode) {
		if (s == null) {
			return null;
		}
		String r = s;
		if (r.length() > 1 && r.charAt(0) == '"' && r.charAt(r.length() - 1) == '"') {
			r = r.substring(1, r.length() - 1);
		}
		return decode ? unescapeLiteral(r) : r;
	}

	static String normalizeToken(String s, boolean decode) {
		return unquote(s, decode);
	}

	static String normalizeText(String s, boolean decode) {
		return unquote(s, decode);
	}

	static String normalizeValue(String s, boolean decode) {
		return unquote(s, decode);
	}

	static String toText(String s, boolean decode) {
		return unquote(s, decode);
	}

	static String trimValue(String s, boolean decode) {
		return unquote(s, decode);
	}

	static String decode(String s, boolean decode) {
		return unquote(s, decode);
	}

	// ---- splitting and joining ----

	/**
	 * Splits s at each occurrence of sep; trim trims the parts, and removeEmpty drops empty parts.
	 * A null or empty s gives an empty array.
	 */
	static String[] split(String s, boolean trim, String sep, boolean removeEmpty) {
		if (isNullOrEmpty(s)) {
			return new String[0];
		}
		ArrayList<String> parts = new ArrayList<>();
		if (isNullOrEmpty(sep)) {
			parts.add(s);
		} else {
			int start = 0;
			while (true) {
				int i = s.indexOf(sep, start);
				String part = i < 0 ? s.substring(start) : s.substring(start, i);
				if (trim) {
					part = part.trim();
				}
				if (!removeEmpty || part.length() > 0) {
					parts.add(part);
				}
				if (i < 0) {
					break;
				}
				start = i + sep.length();
			}
		}
		return parts.toArray(new String[0]);
	}

	static String[] split(String s, boolean trim, String sep) {
		return split(s, trim, sep, false);
	}

	static String[] split(String s, boolean trim, char sep, boolean removeEmpty) {
		return split(s, trim, String.valueOf(sep), removeEmpty);
	}

	static String[] split(String s, boolean trim, char sep) {
		return split(s, trim, String.valueOf(sep), false);
	}

	static String[] split(String s, String sep) {
		return split(s, false, sep, false);
	}

	static String[] split(String s, char sep) {
		return split(s, false, String.valueOf(sep), false);
	}

	static String[] splitBy(String s, String sep) {
		return split(s, true, sep, true);
	}

	static String[] splitTokens(String s, String sep) {
		return split(s, true, sep, true);
	}

	static String[] splitByChar(String s, boolean trim, char sep) {
		return split(s, trim, sep);
	}

	static String[] splitString(String s, char sep) {
		return split(s, sep);
	}

	static String[] tokenize(String s, String sep) {
		return split(s, false, sep, true);
	}

	static String[] tokenize(String s, boolean trim, String sep) {
		return split(s, trim, sep, true);
	}

	static String[] tokenize(String s, boolean trim, char sep) {
		return split(s, trim, String.valueOf(sep), true);
	}

	/** A comma-separated list. */
	static String[] splitList(String s, boolean trim) {
		return split(s, trim, ",", true);
	}

	static String[] splitList(String s, boolean trim, String sep) {
		return split(s, trim, sep, true);
	}

	/** Log tags given as a comma or semicolon separated list. */
	static String[] parseTags(String s) {
		return isNullOrEmpty(s) ? new String[0] : split(s.replace(';', ','), true, ",", true);
	}

	static String[] splitValues(String s, boolean trim) {
		return splitList(s, trim);
	}

	static List<String> splitToList(String s, String sep) {
		return toList(split(s, true, sep, true));
	}

	/** Splits at the first sep only; without sep the array has one element. */
	static String[] splitFirst(String s, String sep) {
		int i = s == null ? -1 : s.indexOf(sep);
		if (i < 0) {
			return new String[] { s };
		}
		return new String[] { s.substring(0, i), s.substring(i + sep.length()) };
	}

	/** Splits a query string "a=1&b=2" into decoded names and values. */
	static void splitQuery(String query, Vector names, Vector values) {
		if (isNullOrEmpty(query)) {
			return;
		}
		String q = query.startsWith("?") ? query.substring(1) : query;
		for (String pair : split(q, false, "&", true)) {
			String[] kv = splitFirst(pair, "=");
			names.add(urlDecode(kv[0]));
			values.add(kv.length > 1 ? urlDecode(kv[1]) : "");
		}
	}

	static String join(String sep, String[] parts, int start, int end, boolean skipEmpty) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (int i = start; i < end && i < parts.length; i++) {
			if (skipEmpty && isNullOrEmpty(parts[i])) {
				continue;
			}
			if (!first) {
				sb.append(sep);
			}
			sb.append(parts[i] == null ? "" : parts[i]);
			first = false;
		}
		return sb.toString();
	}

	static String join(String sep, String[] parts, int start, int end) {
		return join(sep, parts, start, end, false);
	}

	static String join(String sep, String[] parts) {
		return parts == null ? "" : join(sep, parts, 0, parts.length, false);
	}

	static String join(String sep, String[] parts, boolean skipEmpty) {
		return parts == null ? "" : join(sep, parts, 0, parts.length, skipEmpty);
	}

	/** Joins parts, each wrapped in quote on both sides. */
	static String join(String sep, String[] parts, String quote) {
		if (parts == null) {
			return "";
		}
		String[] q = new String[parts.length];
		for (int i = 0; i < parts.length; i++) {
			q[i] = quote + (parts[i] == null ? "" : parts[i]) + quote;
		}
		return join(sep, q);
	}

	static String join(String sep, List<String> parts) {
		return parts == null ? "" : join(sep, parts.toArray(new String[0]));
	}

	/** Joins the values with sep; quote wraps each value in double quotes. */
	static String toDelimitedText(Vector values, String sep, boolean quote) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(sep);
			}
			Object v = values.get(i);
			String t = v == null ? "" : v.toString();
			if (quote || t.contains(sep) || t.indexOf('"') >= 0 || t.indexOf('\n') >= 0) {
				sb.append('"').append(t.replace("\"", "\"\"")).append('"');
			} else {
				sb.append(t);
			}
		}
		return sb.toString();
	}

	// ---- collections ----

	static ArrayList<String> toList(String[] values) {
		return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
	}

	static ArrayList<String> asList(String[] values) {
		return toList(values);
	}

	static ArrayList<String> toArrayList(String[] values) {
		return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
	}

	/** A set of the values, lower-cased when ignoreCase is true. */
	static HashSet<String> toSet(String[] values, boolean ignoreCase) {
		HashSet<String> set = new HashSet<>();
		if (values != null) {
			for (String v : values) {
				set.add(ignoreCase ? toLowerCase(v) : v);
			}
		}
		return set;
	}

	static HashSet<String> toSet(Collection<String> values) {
		return values == null ? new HashSet<>() : new HashSet<>(values);
	}

	/** Pairs "name=value" (or just "name", mapped to itself) into a map. */
	static Map<String, String> toMap(String[] pairs) {
		Map<String, String> map = new LinkedHashMap<>();
		if (pairs != null) {
			for (String p : pairs) {
				String[] kv = splitFirst(p, "=");
				map.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : kv[0].trim());
			}
		}
		return map;
	}

	/** The names that are neither empty nor repeated. */
	static String[] filterNames(String[] values) {
		ArrayList<String> out = new ArrayList<>();
		HashSet<String> seen = new HashSet<>();
		if (values != null) {
			for (String v : values) {
				if (!isBlank(v) && seen.add(v.trim().toLowerCase(Locale.ROOT))) {
					out.add(v.trim());
				}
			}
		}
		return out.toArray(new String[0]);
	}

	static Enumeration keys(Map map) {
		return Collections.enumeration(new ArrayList<Object>(map.keySet()));
	}

	static Enumeration enumerateKeys(Map map) {
		return keys(map);
	}

	static String[] keyArray(Map<String, ?> map) {
		return map.keySet().toArray(new String[0]);
	}

	static String[] sortedKeys(Map map) {
		return sortedKeys(map, false);
	}

	/** The keys of map in order; ignoreCase sorts without regard to case. */
	static String[] sortedKeys(Map map, boolean ignoreCase) {
		ArrayList<String> keys = new ArrayList<>();
		for (Object k : map.keySet()) {
			keys.add(String.valueOf(k));
		}
		keys.sort(ignoreCase ? String.CASE_INSENSITIVE_ORDER : Comparator.naturalOrder());
		return keys.toArray(new String[0]);
	}

	/** The values ordered the way their keys sort (keys.get(i) belongs to values.get(i)). */
	static List<Object> sortByKeys(Vector values, Vector keys) {
		Integer[] idx = new Integer[values.size()];
		for (int i = 0; i < idx.length; i++) {
			idx[i] = i;
		}
		Arrays.sort(idx, (a, b) -> String.valueOf(keys.get(a)).compareToIgnoreCase(String.valueOf(keys.get(b))));
		ArrayList<Object> out = new ArrayList<>(idx.length);
		for (Integer i : idx) {
			out.add(values.get(i));
		}
		return out;
	}

	static String[] sort(String[] values) {
		return sort(values, false);
	}

	/** A sorted copy; with keepOrder true the values are returned in their given order. */
	static String[] sort(String[] values, boolean keepOrder) {
		if (values == null) {
			return null;
		}
		String[] copy = values.clone();
		if (!keepOrder) {
			Arrays.sort(copy, String.CASE_INSENSITIVE_ORDER);
		}
		return copy;
	}

	static String[] sortArray(String[] values, boolean keepOrder) {
		return sort(values, keepOrder);
	}

	static <T> void sort(List<T> list, Comparator<? super T> comparator) {
		list.sort(comparator);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			if (p != null) {
				out.write(p, 0, p.length);
			}
		}
		return out.toByteArray();
	}

	// ---- parsing and number text ----

	static boolean toBoolean(String s, boolean def) {
		if (isBlank(s)) {
			return def;
		}
		String v = s.trim();
		if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1")) {
			return true;
		}
		if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off") || v.equals("0")) {
			return false;
		}
		return def;
	}

	static boolean toBoolean(Object o, boolean def) {
		return toBoolean(o == null ? null : o.toString(), def);
	}

	static boolean parseBoolean(String s, boolean def) {
		return toBoolean(s, def);
	}

	static boolean parseBooleanOrDefault(String s, boolean def) {
		return toBoolean(s, def);
	}

	static boolean getBoolean(String s, boolean def) {
		return toBoolean(s, def);
	}

	static boolean getBooleanFlag(String s, boolean def) {
		return toBoolean(s, def);
	}

	static boolean getBooleanOption(String s, boolean def) {
		return toBoolean(s, def);
	}

	static boolean parseFlag(String s, boolean def) {
		return toBoolean(s, def);
	}

	static boolean toBooleanValue(String s, boolean def) {
		return toBoolean(s, def);
	}

	static boolean isTrue(String s) {
		return toBoolean(s, false);
	}

	/** "true"/"false" text for a boolean value, or def when value is empty. */
	static String formatBoolean(String value, boolean def) {
		return toText(toBoolean(value, def));
	}

	static String formatBoolean(boolean b) {
		return toText(b);
	}

	static String toFlag(boolean b) {
		return toText(b);
	}

	static String toText(boolean b) {
		return b ? "true" : "false";
	}

	static String booleanToString(boolean b) {
		return toText(b);
	}

	static String fromBoolean(boolean b) {
		return toText(b);
	}

	static String toBooleanString(boolean b) {
		return toText(b);
	}

	static String toStringValue(boolean b) {
		return toText(b);
	}

	static int toInt(String s, int def) {
		if (isBlank(s)) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	static int toInt(String s) {
		return toInt(s, 0);
	}

	static int parseInt(String s, int def) {
		return toInt(s, def);
	}

	static int parseIntOrDefault(String s, int def) {
		return toInt(s, def);
	}

	static int getInt(String s, int def) {
		return toInt(s, def);
	}

	static int getIntOr(String s, int def) {
		return toInt(s, def);
	}

	/** Parses a whole number; throws NumberFormatException when s is not one. */
	static int parseInt(String s) {
		return Integer.parseInt(s.trim());
	}

	static int parseInteger(String s) {
		return parseInt(s);
	}

	static int toInteger(String s) {
		return parseInt(s);
	}

	static long toLong(String s, long def) {
		if (isBlank(s)) {
			return def;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	static long parseLong(String s, long def) {
		return toLong(s, def);
	}

	static short parseShort(String s, short def) {
		int v = toInt(s, def);
		return v < Short.MIN_VALUE || v > Short.MAX_VALUE ? def : (short) v;
	}

	static double toDouble(String s, double def) {
		if (isBlank(s)) {
			return def;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	static double parseDouble(String s, double def) {
		return toDouble(s, def);
	}

	static double parseDoubleOrDefault(String s, double def) {
		return toDouble(s, def);
	}

	static float parseFloat(String s, float def) {
		return (float) toDouble(s, def);
	}

	static BigDecimal parseBigDecimal(String s, BigDecimal def) {
		if (isBlank(s)) {
			return def;
		}
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	/** Parses a number written the way locale writes it; def when s is empty or not a number. */
	static BigDecimal toLocalDecimal(String s, BigDecimal def, Locale locale) {
		if (isBlank(s)) {
			return def;
		}
		Number n = parseLocal(s, locale);
		return n == null ? parseBigDecimal(s, def) : new BigDecimal(n.toString());
	}

	static double toLocalDouble(String s, double def, Locale locale) {
		BigDecimal d = toLocalDecimal(s, null, locale);
		return d == null ? def : d.doubleValue();
	}

	static float toLocalFloat(String s, float def, Locale locale) {
		BigDecimal d = toLocalDecimal(s, null, locale);
		return d == null ? def : d.floatValue();
	}

	static int toLocalInt(String s, int def, Locale locale) {
		BigDecimal d = toLocalDecimal(s, null, locale);
		return d == null ? def : d.intValue();
	}

	static long toLocalLong(String s, long def, Locale locale) {
		BigDecimal d = toLocalDecimal(s, null, locale);
		return d == null ? def : d.longValue();
	}

	private static Number parseLocal(String s, Locale locale) {
		NumberFormat nf = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
		if (nf instanceof java.text.DecimalFormat) {
			((java.text.DecimalFormat) nf).setParseBigDecimal(true);
		}
		String t = s.trim();
		ParsePosition pos = new ParsePosition(0);
		Number n = nf.parse(t, pos);
		return pos.getIndex() == t.length() ? n : null;
	}

	static String intToString(int i) {
		return Integer.toString(i);
	}

	static String fromInt(int i) {
		return Integer.toString(i);
	}

	static String valueOf(int i) {
		return Integer.toString(i);
	}

	static String intText(int i) {
		return Integer.toString(i);
	}

	static String toText(int i) {
		return Integer.toString(i);
	}

	static String fromLong(long l) {
		return Long.toString(l);
	}

	/** Plain decimal text of d, without exponent and trailing zeros. */
	static String formatDouble(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return Double.toString(d);
		}
		if (d == Math.rint(d) && Math.abs(d) < 1e15) {
			return Long.toString((long) d);
		}
		return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
	}

	/**
	 * A currency amount as a plain decimal number: currency signs, grouping separators and blanks
	 * are dropped ("$1,234.50" gives "1234.50"); text that is no amount is returned as it is.
	 */
	static String toPlainAmount(String s) {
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

	/** Text such as "1h 2m 3s" for a length of time in milliseconds. */
	static String formatDuration(long millis) {
		long s = Math.max(0, millis) / 1000;
		long h = s / 3600;
		long m = (s % 3600) / 60;
		long sec = s % 60;
		StringBuilder sb = new StringBuilder();
		if (h > 0) {
			sb.append(h).append("h ");
		}
		if (h > 0 || m > 0) {
			sb.append(m).append("m ");
		}
		return sb.append(sec).append('s').toString();
	}

	/** The value of a hexadecimal digit, or -1. */
	static int hexValue(char c) {
		return Character.digit(c, 16);
	}

	/** c as hex digits, at least digits wide (in bytes), upper case when upper is true. */
	static String toHex(char c, int bytes, boolean upper) {
		String h = Integer.toHexString(c);
		StringBuilder sb = new StringBuilder();
		for (int i = h.length(); i < bytes * 2; i++) {
			sb.append('0');
		}
		sb.append(h);
		return upper ? sb.toString().toUpperCase(Locale.ROOT) : sb.toString();
	}

	static String dayName(int day) {
		return DAY_NAMES[((day % 7) + 7) % 7];
	}

	static int parseCertType(String name) {
		return toCertStoreType(name);
	}

	/** The number of a certificate store type name (USER, PFXFILE, PEMKEY_BLOB ...), 0 (USER) when empty. */
	static int toCertStoreType(String name) {
		if (isBlank(name)) {
			return 0;
		}
		int i = indexOfCertType(name);
		if (i < 0) {
			throw new IllegalArgumentException("Invalid certificate store type: " + name);
		}
		return i;
	}

	/** The number of a certificate store type name, or -1 when it is none. */
	static int indexOfCertType(String name) {
		return indexOfIgnoreCase(CERT_STORE_TYPES, name == null ? null : name.trim());
	}

	// ---- formatting ----

	/** Puts args in place of "{0}", "{1}" ... in pattern. */
	static String format(String pattern, String... args) {
		return format(pattern, false, (Object[]) args);
	}

	/**
	 * Puts args in place of "{0}", "{1}" ... in pattern. A null argument is written "null" when nullText
	 * is true, else as empty text; a placeholder with no argument stays as it is.
	 */
	static String format(String pattern, boolean nullText, Object... args) {
		if (pattern == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(pattern.length() + 32);
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (c == '{') {
				int close = pattern.indexOf('}', i);
				if (close > i + 1) {
					String num = pattern.substring(i + 1, close);
					if (isDigits(num)) {
						int n = Integer.parseInt(num);
						if (args != null && n < args.length) {
							Object a = args[n];
							sb.append(a == null ? (nullText ? "null" : "") : a.toString());
							i = close + 1;
							continue;
						}
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	static String formatArgs(String pattern, String... args) {
		return format(pattern, args);
	}

	static String formatMessage(String pattern, String... args) {
		return format(pattern, args);
	}

	static String formatPattern(String pattern, String... args) {
		return format(pattern, args);
	}

	static String formatWithArg(String pattern, String arg) {
		return format(pattern, arg);
	}

	static String formatArg(String pattern, String arg) {
		return format(pattern, arg);
	}

	/** Replaces the "{0}" placeholder (and "%s") in pattern with value. */
	static String replacePlaceholders(String pattern, String value) {
		return replace(format(pattern, value), "%s", value);
	}

	/**
	 * Reads a URL against a pattern with "${Name}" placeholders (e.g. "${Server}:${Port}/${Database}")
	 * and returns the values found as a connection string ("Server=h;Port=1;Database=d"). Each value
	 * runs up to the next literal of the pattern (matched ignoring case); when the URL ends early the
	 * placeholders left are omitted.
	 */
	static String parseUrl(String url, String pattern) {
		StringBuilder result = new StringBuilder();
		if (url == null || pattern == null) {
			return result.toString();
		}
		String lowerUrl = url.toLowerCase();
		int pos = 0;
		int p = 0;
		while (p < pattern.length() && pos <= url.length()) {
			int start = pattern.indexOf("${", p);
			if (start < 0) {
				break;
			}
			String literal = pattern.substring(p, start).toLowerCase();
			if (!lowerUrl.startsWith(literal, pos)) {
				break;
			}
			pos += literal.length();
			int end = pattern.indexOf('}', start);
			if (end < 0) {
				break;
			}
			String name = pattern.substring(start + 2, end);
			p = end + 1;
			int next = pattern.indexOf("${", p);
			String following = (next < 0 ? pattern.substring(p) : pattern.substring(p, next)).toLowerCase();
			int stop = following.isEmpty() ? (next < 0 ? url.length() : -1) : lowerUrl.indexOf(following, pos);
			if (stop < 0) {
				stop = url.length();
			}
			String value = url.substring(pos, stop);
			pos = stop;
			if (result.length() > 0) {
				result.append(';');
			}
			if (value.indexOf(';') >= 0 || value.indexOf('\'') >= 0 || value.indexOf('"') >= 0) {
				value = "'" + value.replace("'", "''") + "'";
			}
			result.append(name).append('=').append(value);
			if (pos >= url.length()) {
				break;
			}
		}
		return result.toString();
	}

	/** A log line: line breaks written as "\r\n" escapes so the entry stays on one line. */
	static String formatForLog(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("\r", "\\r").replace("\n", "\\n");
	}

	// ---- exceptions ----

	/** The message of an error, or its class name when it has none. */
	static String getMessage(Throwable t) {
		if (t == null) {
			return "";
		}
		String m = t.getMessage();
		return isNullOrEmpty(m) ? t.getClass().getName() : m;
	}

	static String extractMessage(Throwable t) {
		return getMessage(t);
	}

	static String describe(Throwable t) {
		return getMessage(t);
	}

	static String describeError(Throwable t) {
		return getMessage(t);
	}

	static String describeException(Throwable t) {
		return getMessage(t);
	}

	static String messageOf(Throwable t) {
		return getMessage(t);
	}

	static String errorMessage(Throwable t) {
		return getMessage(t);
	}

	static String getErrorMessage(Throwable t) {
		return getMessage(t);
	}

	static String errorText(Throwable t) {
		return getMessage(t);
	}

	static String exceptionMessage(Throwable t) {
		return getMessage(t);
	}

	static String exceptionText(Throwable t) {
		return getMessage(t);
	}

	/** The class name and message of an error. */
	static String exceptionToString(Throwable t) {
		return t == null ? "" : t.getClass().getName() + ": " + getMessage(t);
	}

	static String formatException(Throwable t) {
		return exceptionToString(t);
	}

	static String getStackTrace(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	static String stackTrace(Throwable t) {
		return getStackTrace(t);
	}

	/** The simple class name of an object, used as the source of the errors it raises. */
	static String nameOf(Object o) {
		return o == null ? "" : o.getClass().getSimpleName();
	}

	static String getClassName(Object o) {
		return nameOf(o);
	}

	static String classNameOf(Object o) {
		return nameOf(o);
	}

	static String functionName(Object o) {
		return nameOf(o);
	}

	static String typeName(Object o) {
		return nameOf(o);
	}

	static String describe(Object o) {
		return nameOf(o);
	}

	// ---- encoding ----

	static byte[] getBytes(String s) {
		return getBytes(s, "UTF-8");
	}

	static byte[] toBytes(String s) {
		return getBytes(s);
	}

	static byte[] getBytes(String s, String charset) {
		if (s == null) {
			return new byte[0];
		}
		return s.getBytes(Charset.forName(isNullOrEmpty(charset) ? "UTF-8" : charset));
	}

	static byte[] stringToBytes(String s, String charset) {
		return getBytes(s, charset);
	}

	static String decode(byte[] data, int offset, int len, String charset) {
		return new String(data, offset, len, Charset.forName(isNullOrEmpty(charset) ? "UTF-8" : charset));
	}

	static String decode(byte[] data, String charset) {
		return decode(data, 0, data.length, charset);
	}

	static String bytesToString(byte[] data, String charset) {
		return decode(data, charset);
	}

	static String bytesToString(byte[] data, int offset, int len) {
		return decode(data, offset, len, "UTF-8");
	}

	static String decodeBytes(byte[] data, int offset, int len) {
		return decode(data, offset, len, "UTF-8");
	}

	/** The bytes as UTF-8 text; an empty text for null. */
	static String bytesToText(byte[] data) {
		return data == null ? "" : decode(data, "UTF-8");
	}

	/**
	 * Finds the charset a byte order mark names at the start of data. found[0] is set when one is found and
	 * markLength[0] is set to the length of the mark; returns null when there is none.
	 */
	static String detectBomCharset(byte[] data, boolean[] found, int[] markLength) {
		String cs = null;
		int len = 0;
		if (data != null) {
			if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
				cs = "UTF-8";
				len = 3;
			} else if (data.length >= 4 && data[0] == 0 && data[1] == 0 && (data[2] & 0xFF) == 0xFE && (data[3] & 0xFF) == 0xFF) {
				cs = "UTF-32BE";
				len = 4;
			} else if (data.length >= 4 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE && data[2] == 0 && data[3] == 0) {
				cs = "UTF-32LE";
				len = 4;
			} else if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
				cs = "UTF-16BE";
				len = 2;
			} else if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
				cs = "UTF-16LE";
				len = 2;
			}
		}
		if (found != null && found.length > 0) {
			found[0] = cs != null;
		}
		if (markLength != null && markLength.length > 0) {
			markLength[0] = len;
		}
		return cs;
	}

	static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	static String toBase64(byte[] data) {
		return encodeBase64(data);
	}

	static String toBase64(String s) {
		return base64Encode(s);
	}

	static String base64Encode(String s) {
		return encodeBase64(getBytes(s));
	}

	static byte[] decodeBase64(String s) {
		return Base64.getMimeDecoder().decode(s == null ? "" : s.trim());
	}

	static byte[] fromBase64(String s) {
		return decodeBase64(s);
	}

	static String base64Decode(String s) {
		return bytesToText(decodeBase64(s));
	}

	static String encodeBase64Url(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	static String encodeBase64Url(String s) {
		return encodeBase64Url(getBytes(s));
	}

	/** Percent-encodes s for a URL (space as "%20"). */
	static String urlEncode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	static String encode(String s) {
		return urlEncode(s);
	}

	static String encodeUri(String s) {
		return urlEncode(s);
	}

	/** Form encoding: space as '+'. */
	static String encodeFormValue(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	static String urlEncodeLegacy(String s) {
		return encodeFormValue(s);
	}

	/** Encodes each segment of a '/' separated path, keeping the separators. */
	static String encodePath(String path) {
		if (path == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		String[] parts = split(path, false, "/", false);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(urlEncode(parts[i]));
		}
		return sb.toString();
	}

	static String urlDecode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException | IllegalArgumentException ex) {
			return s;
		}
	}

	/** Percent-encodes a literal for use in a URL. */
	static String escapeLiteral(String s) {
		return urlEncode(s);
	}

	static String decode(String s) {
		return urlDecode(s);
	}

	/** Appends a query parameter to a URL, with '?' or '&' as fits. */
	static String combineUrl(String url, String query) {
		if (isNullOrEmpty(url)) {
			return query;
		}
		if (isNullOrEmpty(query)) {
			return url;
		}
		String q = query.startsWith("?") || query.startsWith("&") ? query.substring(1) : query;
		return url + (url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&")) + q;
	}

	/**
	 * The base a relative link of the URL resolves against: with root, scheme and authority only
	 * ("https://h:1"); else the URL up to its last '/' of the path (query and fragment left out).
	 */
	static String getBaseUri(String uri, boolean root) {
		if (isNullOrEmpty(uri)) {
			return uri;
		}
		int scheme = uri.indexOf("://");
		int pathStart = uri.indexOf('/', scheme < 0 ? 0 : scheme + 3);
		int end = uri.length();
		for (char c : new char[] { '?', '#' }) {
			int i = uri.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		if (pathStart < 0 || pathStart > end) {
			return uri.substring(0, end);
		}
		return root ? uri.substring(0, pathStart) : uri.substring(0, uri.lastIndexOf('/', end - 1) + 1);
	}

	/** The host of a URL, or s when it has no scheme. */
	static String extractHost(String s) {
		if (s == null) {
			return null;
		}
		String r = stripScheme(s);
		int i = r.indexOf('/');
		return i < 0 ? r : r.substring(0, i);
	}

	/** s without its "scheme://" start. */
	static String stripScheme(String s) {
		if (s == null) {
			return null;
		}
		int i = s.indexOf("://");
		return i < 0 ? s : s.substring(i + 3);
	}

	static String hash(String s) {
		return hashBytes(getBytes(s));
	}

	/** The SHA-256 hash of data as lower-case hex. */
	static String hashBytes(byte[] data) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
			StringBuilder sb = new StringBuilder(d.length * 2);
			for (byte b : d) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// ---- ids and random ----

	static String newGuid() {
		return UUID.randomUUID().toString();
	}

	static String generateId() {
		return newGuid();
	}

	static String randomId() {
		return newGuid().replace("-", "");
	}

	static String randomName() {
		return randomId();
	}

	static String createUniqueName() {
		return randomId();
	}

	/** A random 32-character segment of hex digits. */
	static String randomSegment() {
		return randomId();
	}

	/** n random bytes as text of letters and digits. */
	static String random(int n) {
		final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	static Date now() {
		return new Date();
	}

	static Date addSeconds(Date d, int seconds) {
		return new Date(d.getTime() + seconds * 1000L);
	}

	/** -1, 0 or 1 as a is before, at or after b. */
	static int compareDate(Date a, Date b) {
		return Integer.signum(a.compareTo(b));
	}

	// ---- system ----

	static String getSystemProperty(String name, String def) {
		try {
			String v = System.getProperty(name);
			return v == null ? def : v;
		} catch (SecurityException ex) {
			return def;
		}
	}

	static String getProperty(String name, String def) {
		return getSystemProperty(name, def);
	}

	/** A setting from the system properties, else from the environment, else def. */
	static String getSetting(String name, String def) {
		String v = getSystemProperty(name, null);
		if (v == null) {
			try {
				v = System.getenv(name);
			} catch (SecurityException ex) {
				v = null;
			}
		}
		return v == null ? def : v;
	}

	/** "Windows", "Mac" or "Unix". */
	static String getOsName() {
		String os = getSystemProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (os.startsWith("windows")) {
			return "Windows";
		}
		if (os.startsWith("mac")) {
			return "Mac";
		}
		return "Unix";
	}

	static boolean isGaePlatform() {
		return getSystemProperty("com.google.appengine.runtime.environment", null) != null;
	}

	/** Whether files and system settings can be used (not a restricted platform). */
	static boolean isPlatformAvailable() {
		return !isGaePlatform();
	}

	static boolean isTraceEnabled() {
		return toBoolean(getSetting("cdata.trace", null), false);
	}

	/**
	 * Writes the request's inputs (the session's config) to the trace output, one name=value a
	 * line; the values of the names in hidden (null for none) are written as ****.
	 */
	static void logRequest(ConfigSession session, String[] hidden) throws ODataException {
		Parameters inputs = session.getConfig();
		String[] names = inputs.getNames();
		StringBuilder sb = new StringBuilder("Request inputs:");
		for (int i = 0; names != null && i < names.length; i++) {
			boolean masked = false;
			for (int j = 0; hidden != null && j < hidden.length && !masked; j++)
				masked = names[i] != null && names[i].equalsIgnoreCase(hidden[j]);
			sb.append(System.lineSeparator()).append("  ").append(names[i]).append('=')
					.append(masked ? "****" : inputs.getString(names[i]));
		}
		System.err.println(sb);
	}

	/** Waits on monitor at most millis milliseconds. */
	static void waitOn(Object monitor, int millis) {
		synchronized (monitor) {
			try {
				monitor.wait(millis);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// ---- files and paths ----

	static String getTempDirectory() {
		return getSystemProperty("java.io.tmpdir", ".");
	}

	static String getTempDir() {
		return getTempDirectory();
	}

	static String combinePath(String dir, String name) {
		if (isNullOrEmpty(dir)) {
			return name;
		}
		if (isNullOrEmpty(name)) {
			return dir;
		}
		return new File(dir, name).getPath();
	}

	static String joinPath(String dir, String name) {
		return combinePath(dir, name);
	}

	static String createTempPath(String dir, String name) {
		return combinePath(dir, name);
	}

	/** Turns a "file://" URI or a '/' path into a path of this system. */
	static String toFilePath(String s) {
		if (s == null) {
			return null;
		}
		String p = s;
		if (p.regionMatches(true, 0, "file:///", 0, 8)) {
			p = p.substring(File.separatorChar == '\\' ? 8 : 7);
		} else if (p.regionMatches(true, 0, "file://", 0, 7)) {
			p = p.substring(7);
		}
		return p.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	static String toLocalPath(String s) {
		return toFilePath(s);
	}

	static String toPath(String s) {
		return toFilePath(s);
	}

	static String normalizePath(String s) {
		return s == null ? null : new File(toFilePath(s)).toPath().normalize().toString();
	}

	static String resolvePath(String s) {
		return s == null ? null : new File(toFilePath(s)).getAbsolutePath();
	}

	/** name resolved against base when it is relative. */
	static String resolvePath(String base, String name) {
		if (isNullOrEmpty(name) || isAbsolutePath(name) || isNullOrEmpty(base)) {
			return name;
		}
		return combinePath(base, name);
	}

	static boolean isAbsolutePath(String s) {
		return s != null && (new File(s).isAbsolute() || s.startsWith("/") || s.startsWith("\\"));
	}

	/** Whether s names a file (a path or "file://" URI) rather than holding the data itself. */
	static boolean isFilePath(String s) {
		if (isBlank(s) || s.trim().startsWith("-----BEGIN")) {
			return false;
		}
		return s.regionMatches(true, 0, "file://", 0, 7) || new File(s).exists();
	}

	static boolean isLocalPath(String s) {
		return isFilePath(s);
	}

	static String getDirectory(String path) {
		if (path == null) {
			return null;
		}
		String parent = new File(path).getParent();
		return parent == null ? "" : parent;
	}

	static String getDirectoryName(String path) {
		return getDirectory(path);
	}

	static String getFileName(String path) {
		return path == null ? null : new File(path).getName();
	}

	static String getExtension(String path, String def) {
		String e = getExtension(path);
		return e.length() == 0 ? def : e;
	}

	/** The file name without its extension. */
	static String getBaseName(String path) {
		String n = getFileName(path);
		if (n == null) {
			return null;
		}
		int i = n.lastIndexOf('.');
		return i <= 0 ? n : n.substring(0, i);
	}

	/** The extension with its dot, or empty text. */
	static String getExtension(String path) {
		String n = getFileName(path);
		if (n == null) {
			return "";
		}
		int i = n.lastIndexOf('.');
		return i <= 0 ? "" : n.substring(i);
	}

	static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	static boolean pathExists(String path) {
		return exists(path);
	}

	static boolean fileExists(String path) {
		return path != null && fileExists(new File(path));
	}

	static boolean fileExists(File f) {
		return f != null && f.isFile();
	}

	static boolean isFile(String path) {
		return fileExists(path);
	}

	static boolean isReadable(File f) {
		return f != null && f.canRead();
	}

	static boolean isAccessible(File f) {
		return f != null && f.exists() && f.canRead();
	}

	static long getLastModified(String path) {
		return path == null ? 0L : new File(path).lastModified();
	}

	static void createDirectories(String path) {
		new File(path).mkdirs();
	}

	/** Makes a name safe for a file or column: see sanitizeName(String, boolean, boolean). */
	static String sanitizeName(String s) {
		return sanitizeName(s, false, true);
	}

	/** Makes the parent folders of a file that is to be written. */
	static void prepareFile(String path) {
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}

	static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	static boolean delete(String path) {
		return path != null && deleteRecursive(new File(path));
	}

	static boolean deleteDirectory(String path) {
		return delete(path);
	}

	private static boolean deleteRecursive(File f) {
		File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteRecursive(c);
			}
		}
		return f.delete();
	}

	private static ODataException ioError(IOException ex) {
		return new ODataException("FILE", getMessage(ex), ex);
	}

	static byte[] readAll(InputStream in) throws ODataException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException ex) {
			throw ioError(ex);
		}
	}

	/** Reads the whole stream and closes it. */
	static byte[] readStream(InputStream in) throws ODataException {
		try {
			return readAll(in);
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
				// the content has been read
			}
		}
	}

	/** The bytes of a local file; the session's files are the local ones. */
	static byte[] readBytes(ConfigSession session, String path) throws ODataException {
		try {
			return readStream(new FileInputStream(toFilePath(path)));
		} catch (IOException ex) {
			throw ioError(ex);
		}
	}

	static String readTextFile(String path, String charset) throws ODataException {
		try {
			return decode(readStream(new FileInputStream(toFilePath(path))), charset);
		} catch (IOException ex) {
			throw ioError(ex);
		}
	}

	static String readFile(String path) throws ODataException {
		return readTextFile(path, "UTF-8");
	}

	static String readFileContents(String path) throws ODataException {
		return readFile(path);
	}

	static String readFileText(String path) throws ODataException {
		return readFile(path);
	}

	static String readText(String path) throws ODataException {
		return readFile(path);
	}

	/** Reads a class path resource (or, failing that, a file) as text. */
	static String readResource(String name, String charset) throws ODataException {
		InputStream in = StringUtils.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		try {
			if (in == null) {
				in = new FileInputStream(toFilePath(name));
			}
		} catch (IOException ex) {
			throw ioError(ex);
		}
		return decode(readStream(in), charset);
	}

	/** Text for a "file://" reference read from the file, else s itself. */
	static String toFileData(String s) throws ODataException {
		if (s != null && s.regionMatches(true, 0, "file://", 0, 7)) {
			return readFile(s);
		}
		return s;
	}

	/** The text of a certificate: read from the file when s names one, else s itself. */
	static String loadCertificate(String s, boolean required) throws ODataException {
		if (isFilePath(s)) {
			return readFile(s);
		}
		if (required && isBlank(s)) {
			throw new ODataException("FILE", "No certificate was given.");
		}
		return s;
	}

	static String toCertData(String s, boolean required) throws ODataException {
		return loadCertificate(s, required);
	}

	static void writeTextFile(String text, String path, boolean append, String charset) throws ODataException {
		prepareFile(path);
		try (Writer w = new OutputStreamWriter(new FileOutputStream(path, append),
				Charset.forName(isNullOrEmpty(charset) ? "UTF-8" : charset))) {
			w.write(text == null ? "" : text);
		} catch (IOException ex) {
			throw ioError(ex);
		}
	}

	static void writeFile(String text, String path, boolean append) throws ODataException {
		writeTextFile(text, path, append, "UTF-8");
	}

	static void writeText(String text, String path, boolean append) throws ODataException {
		writeFile(text, path, append);
	}

	// ---- conversions used by formatters and tests ----

	/** The text of a value, empty for null. */
	static String asString(Object o) {
		return o == null ? "" : o.toString();
	}

	static String convert(String s) {
		return s == null ? "" : s;
	}

	static String convertText(String s) {
		return convert(s);
	}

	/** Binary value of a text (UTF-8). */
	static byte[] at(String s) {
		return getBytes(s);
	}

	/** Text for a trace code. */
	static String messageFor(int code) {
		return "Code " + code;
	}

	/** The source name used for log categories that have none. */
	static String defaultCategoryName() {
		return "Driver";
	}

	/** Checks that s is a well-formed URI; throws IllegalArgumentException when it is not. */
	static void validate(String s) {
		if (isBlank(s)) {
			throw new IllegalArgumentException("The URI is empty.");
		}
		try {
			new java.net.URI(s.trim().replace(" ", "%20"));
		} catch (java.net.URISyntaxException ex) {
			throw new IllegalArgumentException("Invalid URI: " + s, ex);
		}
	}

	static String trimWhitespace(String s) {
		return trim(s);
	}

	static boolean containsItem(List<String> items, String value, boolean ignoreCase) {
		return items != null && contains(items.toArray(new String[0]), value, ignoreCase);
	}

	// ---- more names used by path, SQL and date code ----

	static boolean namesEqual(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean namesMatch(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static boolean isSame(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	static boolean toBooleanWithDefault(String s, boolean def) {
		return toBoolean(s, def);
	}

	static String encodeUrl(String s) {
		return urlEncode(s);
	}

	/** A SQL identifier in double quotes, inner quotes doubled. */
	static String quote(String s) {
		return s == null ? null : "\"" + s.replace("\"", "\"\"") + "\"";
	}

	/** Whether the option list (separated by ',' or ';') holds name. */
	static boolean hasOption(String options, String name) {
		return !isNullOrEmpty(options) && contains(split(options.replace(';', ','), true, ",", true), name, true);
	}

	/** Whether label names an HTTP version: "1.0", "1.1", "2" or "2.0". */
	static boolean isKnownVersion(String label) {
		return contains(new String[] { "1.0", "1.1", "2", "2.0" }, trim(label));
	}

	/** Whether a path part is a "%name%" placeholder. */
	static boolean isPlaceholder(String s) {
		return s != null && s.length() > 2 && s.startsWith("%") && s.endsWith("%");
	}

	/** Whether a path part is a "{name}" placeholder. */
	static boolean isNamedPlaceholder(String s) {
		return s != null && s.length() > 2 && s.startsWith("{") && s.endsWith("}");
	}

	static boolean hasWildcard(String s) {
		return s != null && (s.indexOf('*') >= 0 || s.indexOf('?') >= 0);
	}

	static boolean matchesPattern(String s, String pattern, boolean ignoreCase) {
		return wildcardMatch(pattern, s, ignoreCase);
	}

	static void addAll(List<String> list, String[] values) {
		if (values != null) {
			list.addAll(Arrays.asList(values));
		}
	}

	/** A new object of the class, made with its constructor without parameters. */
	static Object newInstance(Class<?> type) throws ReflectiveOperationException {
		return type.getDeclaredConstructor().newInstance();
	}

	/** Parses a date/time; def when text is empty. */
	static DateTimeValue parse(String text, DateTimeValue def) {
		return isBlank(text) ? def : DateTimeValue.parse(text.trim());
	}

	/** Parses a date/time in format (the usual forms when format is empty); def when text is empty. */
	static DateTimeValue parseDate(String text, DateTimeValue def, String format) {
		if (isBlank(text)) {
			return def;
		}
		return isNullOrEmpty(format) ? DateTimeValue.parse(text.trim()) : DateTimeValue.parse(text.trim(), format);
	}

	// ---- more path helpers ----

	static String concatPath(String dir, String name) {
		return combinePath(dir, name);
	}

	static String getParentPath(String path) {
		return getDirectory(path);
	}

	static boolean isDirectory(String path) {
		return path != null && new File(path).isDirectory();
	}

	/** A URI with '\' made '/' and surrounding blanks removed. */
	static String normalizeUri(String uri) {
		return uri == null ? null : uri.trim().replace('\\', '/');
	}

	/** A path without surrounding blanks and without trailing separators. */
	static String trimPath(String path) {
		if (path == null) {
			return null;
		}
		String p = path.trim();
		while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/** path without its "file://" (or "file:///") start. */
	static String stripFileScheme(String path) {
		if (path != null && path.regionMatches(true, 0, "file://", 0, 7)) {
			return toFilePath(path);
		}
		return path;
	}

	static String[] splitWithSeparator(String s, boolean trim, char sep) {
		return split(s, trim, String.valueOf(sep), true);
	}

	static String[] splitWithSeparator(String s, boolean trim, String sep, boolean removeEmpty) {
		return split(s, trim, sep, removeEmpty);
	}

	static String[] splitPath(String path, boolean trim, String sep) {
		return split(path, trim, sep, true);
	}

	static String joinRange(String sep, String[] parts, int start, int end) {
		return join(sep, parts, start, end);
	}

	/** The paths of the files in dir whose names match pattern ('*', '?'); throws when dir cannot be read. */
	static String[] listEntries(String dir, String pattern) throws ODataException {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			throw new ODataException("FILE", "Cannot list the folder: " + dir);
		}
		ArrayList<String> out = new ArrayList<>();
		for (File f : files) {
			if (f.isFile() && (isNullOrEmpty(pattern) || wildcardMatch(pattern, f.getName(), true))) {
				out.add(f.getPath());
			}
		}
		Collections.sort(out);
		return out.toArray(new String[0]);
	}

	/** The paths of the folders in dir whose names match pattern ('*', '?'). */
	static String[] expandSegment(String dir, String pattern) {
		File[] files = new File(dir).listFiles();
		ArrayList<String> out = new ArrayList<>();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && wildcardMatch(pattern, f.getName(), true)) {
					out.add(f.getPath());
				}
			}
		}
		Collections.sort(out);
		return out.toArray(new String[0]);
	}

	// ---- parameter sets ----

	/** Sets the parameter to value; an empty value leaves the parameter as it is. */
	static void setParam(Parameters params, String name, String value) throws ODataException {
		if (!isEmpty(value)) {
			params.setValue(name, value);
		}
	}

	/**
	 * Copies every parameter of from into to. With overwrite false a parameter that to already holds
	 * keeps its values.
	 */
	static void copyParameters(Parameters from, Parameters to, boolean overwrite) throws ODataException {
		if (from == null || to == null || from == to) {
			return;
		}
		String[] names = from.getNames();
		if (names == null) {
			return;
		}
		for (String name : names) {
			if (!overwrite && to.count(name) > 0) {
				continue;
			}
			String[] values = from.getValues(name);
			to.setValues(name, new Vector<String>(Arrays.asList(values == null ? new String[0] : values)));
		}
	}

	static void copyProperties(Parameters from, Parameters to, boolean overwrite) throws ODataException {
		copyParameters(from, to, overwrite);
	}

	static void copySettings(Parameters from, Parameters to, boolean overwrite) throws ODataException {
		copyParameters(from, to, overwrite);
	}

	static void applyConfig(Parameters from, Parameters to, boolean overwrite) throws ODataException {
		copyParameters(from, to, overwrite);
	}

	static void applyDefaults(Parameters from, Parameters to, boolean overwrite) throws ODataException {
		copyParameters(from, to, overwrite);
	}

	static void applySettings(Parameters from, Parameters to, boolean overwrite) throws ODataException {
		copyParameters(from, to, overwrite);
	}

	static void applyProperties(Parameters from, Parameters to, boolean overwrite) throws ODataException {
		copyParameters(from, to, overwrite);
	}

	static void loadOptions(Parameters from, Parameters to, boolean overwrite) throws ODataException {
		copyParameters(from, to, overwrite);
	}

	static void mergeProperties(Parameters from, Parameters to, boolean overwrite) throws ODataException {
		copyParameters(from, to, overwrite);
	}

	/** Gives params each parameter of defaults that it does not hold yet. */
	static void mergeParams(Parameters params, Parameters defaults) throws ODataException {
		copyParameters(defaults, params, false);
	}

	/**
	 * The parameters whose names match pattern ('*' and '?', case ignored), keyed by the name without
	 * the text before the first '*' (so "OAuthParam:*" gives "scope" for "OAuthParam:scope"); null
	 * when none matches.
	 */
	static Hashtable getMatching(Parameters params, String pattern) throws ODataException {
		Hashtable result = null;
		String[] names = params == null ? null : params.getNames();
		if (names == null) {
			return null;
		}
		int star = pattern.indexOf('*');
		int prefix = star < 0 ? 0 : star;
		for (String name : names) {
			if (wildcardMatch(pattern, name, true)) {
				if (result == null) {
					result = new Hashtable();
				}
				String value = params.getString(name);
				result.put(name.substring(Math.min(prefix, name.length())), value == null ? "" : value);
			}
		}
		return result;
	}

	/** Sets the JSON paths where a service writes its error message and error code. */
	static void registerErrorPaths(Parameters params, String[] messagePaths, String[] codePaths) throws ODataException {
		params.setValues("errormessagepath", new Vector<String>(Arrays.asList(messagePaths)));
		params.setValues("errorcodepath", new Vector<String>(Arrays.asList(codePaths)));
	}

	static void configureErrorPaths(Parameters params, String[] messagePaths, String[] codePaths) throws ODataException {
		registerErrorPaths(params, messagePaths, codePaths);
	}
}
