package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Text helpers of the AWS, SharePoint and metadata code: request signing encodings, name patterns and
 * the common string tests, sharing StringUtils.
 */
final class TextUtil {
	static final String LINE_SEPARATOR = StringUtils.NEWLINE;

	private TextUtil() {
	}

	static boolean isEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	static boolean isNullOrEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	static String defaultIfNull(String s, String def) {
		return StringUtils.defaultIfNull(s, def);
	}

	static String ifEmpty(String s, String def) {
		return StringUtils.defaultIfEmpty(s, def);
	}

	static String valueOrDefault(String s, String def) {
		return StringUtils.defaultIfEmpty(s, def);
	}

	/** Decodes '\' escapes of a JSON string value. */
	static String unescapeJson(String s) {
		return StringUtils.unescapeLiteral(s);
	}

	/** Decodes XML character references and entities. */
	static String unescapeXml(String s) {
		return StringUtils.decodeXml(s);
	}

	static boolean equalsIgnoreCase(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static boolean sameText(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static boolean textEquals(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static boolean isEqual(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static boolean startsWith(String s, String prefix, boolean ignoreCase) {
		return StringUtils.startsWith(s, prefix, ignoreCase);
	}

	static boolean endsWith(String s, String suffix, boolean ignoreCase) {
		return StringUtils.endsWith(s, suffix, ignoreCase);
	}

	static boolean contains(String s, String part, boolean ignoreCase) {
		return StringUtils.contains(s, part, ignoreCase);
	}

	static boolean contains(String[] values, String value) {
		return StringUtils.contains(values, value);
	}

	static int indexOf(String[] values, String value) {
		return StringUtils.indexOf(values, value);
	}

	static boolean toBoolean(String s, boolean def) {
		return StringUtils.toBoolean(s, def);
	}

	static int toInt(String s, int def) {
		return StringUtils.toInt(s, def);
	}

	static int parseInt(String s, int def) {
		return StringUtils.toInt(s, def);
	}

	static String normalize(String s) {
		return StringUtils.trim(s);
	}

	static String format(String pattern, String arg) {
		return StringUtils.format(pattern, arg);
	}

	static String[] split(String s, boolean trim, String sep, boolean removeEmpty) {
		return StringUtils.split(s, trim, sep, removeEmpty);
	}

	static String[] split(String s, boolean trim, char sep) {
		return StringUtils.split(s, trim, sep);
	}

	static String[] tokenize(String s, String sep) {
		return StringUtils.tokenize(s, sep);
	}

	/** The elements of values from start on. */
	static String[] subArray(String[] values, int start) {
		return start >= values.length ? new String[0] : Arrays.copyOfRange(values, start, values.length);
	}

	static String[] sortedKeys(Map map) {
		return StringUtils.sortedKeys(map);
	}

	static <T> void sort(List<T> list, Comparator<? super T> comparator) {
		list.sort(comparator);
	}

	static String errorMessage(Throwable t) {
		return StringUtils.getMessage(t);
	}

	static String messageOf(Throwable t) {
		return StringUtils.getMessage(t);
	}

	static String describeError(Throwable t) {
		return StringUtils.getMessage(t);
	}

	static String nameOf(Object o) {
		return StringUtils.nameOf(o);
	}

	static String getSourceName(Object o) {
		return StringUtils.nameOf(o);
	}

	static String newUuid() {
		return StringUtils.newGuid();
	}

	static byte[] toBytes(String s) {
		return StringUtils.getBytes(s);
	}

	static byte[] toByteArray(byte[] data) {
		return data;
	}

	static String asString(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	static String decodeUri(String s) {
		return StringUtils.urlDecode(s);
	}

	/**
	 * Percent-encodes s the way request signatures need: letters, digits and "-_.~" stay, every other
	 * byte becomes "%XX"; '/' stays unless encodeSlash is true.
	 */
	static String encodeUri(String s, boolean encodeSlash) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.' || c == '~' || (c == '/' && !encodeSlash)) {
				sb.append(c);
			} else {
				sb.append('%').append(StringUtil.toHex(c, 1, true));
			}
		}
		return sb.toString();
	}

	static String urlEncode(String s, boolean encodeSlash) {
		return encodeUri(s, encodeSlash);
	}

	/** "%XX" for each UTF-8 byte of c (bytes gives the least number of bytes); lower-case hex when lower is true. */
	static String percentEncode(char c, int bytes, boolean lower) {
		StringBuilder sb = new StringBuilder();
		byte[] data = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
		for (int i = data.length; i < bytes; i++) {
			sb.append("%00");
		}
		for (byte b : data) {
			sb.append('%').append(StringUtil.toHex(b & 0xFF, 1, !lower));
		}
		return sb.toString();
	}

	/** Whether a pattern holds '*' or '?'. */
	static boolean hasWildcard(String s) {
		return s != null && (s.indexOf('*') >= 0 || s.indexOf('?') >= 0);
	}

	/** A SQL LIKE pattern ('%', '_') as a glob pattern ('*', '?'). */
	static String toPattern(String s) {
		return StringUtils.likeToPattern(s);
	}

	/** Whether text matches a glob pattern ('*', '?'), ignoring case. */
	static boolean matches(String text, String pattern) {
		if (text == null || pattern == null) {
			return text == pattern;
		}
		return StringUtils.wildcardMatch(pattern, text, true);
	}

	static boolean matchesLike(String pattern, String text) {
		return matches(text, pattern);
	}

	/** Whether s names a file ("file://" URI or an existing path) rather than holding a value. */
	static boolean isFileReference(String s) {
		return StringUtils.isFilePath(s);
	}

	static String readContent(String path) throws ODataException {
		return StringUtils.readFile(path);
	}
}
