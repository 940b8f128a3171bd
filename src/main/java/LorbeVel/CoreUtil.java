package LorbeVel;

import java.util.HashSet;

/**
 * Helpers for reading connection settings (text, flags and numbers with defaults), sharing StringUtils.
 */
final class CoreUtil {
	private CoreUtil() {
	}

	/** The bytes in base64url (RFC 4648 section 5), without padding. */
	static byte[] encode(byte[] data) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encode(data);
	}

	/** The bytes as ASCII text. */
	static String toText(byte[] data) {
		return new String(data, java.nio.charset.StandardCharsets.US_ASCII);
	}

	static boolean isEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	static String ifEmpty(String s, String def) {
		return StringUtils.defaultIfEmpty(s, def);
	}

	static String defaultIfEmpty(String s, String def) {
		return StringUtils.defaultIfEmpty(s, def);
	}

	static java.util.Enumeration keys(java.util.Map map) {
		return StringUtils.keys(map);
	}

	static boolean equalsIgnoreCase(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static boolean toBoolean(String s, boolean def) {
		return StringUtils.toBoolean(s, def);
	}

	static int toInt(String s, int def) {
		return StringUtils.toInt(s, def);
	}

	static String[] sort(String[] values, boolean keepOrder) {
		return StringUtils.sort(values, keepOrder);
	}

	static String getMessage(Throwable t) {
		return StringUtils.getMessage(t);
	}

	static String className(Object o) {
		return StringUtils.nameOf(o);
	}

	static String uniqueName(HashSet used, String name, boolean ignoreCase) {
		return StringUtils.uniqueName(used, name, ignoreCase);
	}

	static void copyParameters(Parameters from, Parameters to, boolean overwrite) throws ODataException {
		StringUtils.copyParameters(from, to, overwrite);
	}

	static void setErrorPaths(Parameters params, String[] messagePaths, String[] codePaths) throws ODataException {
		StringUtils.registerErrorPaths(params, messagePaths, codePaths);
	}
}
