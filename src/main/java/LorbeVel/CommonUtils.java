package LorbeVel;

/**
 * Text helpers of the data source and property code: encodings of content, numbers as text and the
 * common string tests, sharing StringUtils.
 */
final class CommonUtils {
	private CommonUtils() {
	}

	static boolean isNullOrEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	static boolean hasPrefix(String s, String prefix) {
		return StringUtils.startsWith(s, prefix, false);
	}

	static boolean hasSuffix(String s, String suffix) {
		return StringUtils.endsWith(s, suffix, false);
	}

	static boolean parseBoolean(String s, boolean def) {
		return StringUtils.toBoolean(s, def);
	}

	static int parseInt(String s, int def) {
		return StringUtils.toInt(s, def);
	}

	static String formatInt(int i) {
		return Integer.toString(i);
	}

	static String[] split(String s, String sep) {
		return StringUtils.split(s, sep);
	}

	static String decode(byte[] data, int offset, int len, String charset) {
		return StringUtils.decode(data, offset, len, charset);
	}

	static String base64Encode(String s) {
		return StringUtils.base64Encode(s);
	}

	static String applyBase64Encoding(String s) {
		return base64Encode(s);
	}

	static String applyHtmlEncoding(String s) {
		return StringUtils.escapeHtml(s);
	}

	static String applyXmlEncoding(String s) {
		return StringUtils.escapeXml(s);
	}

	/** Hex digits of the UTF-8 bytes of s. */
	static String hexEncode(String s) {
		return StringUtil.toHex(StringUtils.getBytes(s));
	}

	static String urlEncode(String s) {
		return StringUtils.urlEncode(s);
	}

	static String uriToPath(String uri) {
		return StringUtils.toFilePath(uri);
	}

	static String resolvePath(String base, String name) {
		return StringUtils.resolvePath(base, name);
	}
}
