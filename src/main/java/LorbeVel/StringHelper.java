package LorbeVel;

/**
 * Text helpers of the SAML and cache code, sharing StringUtils.
 */
final class StringHelper {
	private StringHelper() {
	}

	static boolean toBoolean(String s, boolean def) {
		return StringUtils.toBoolean(s, def);
	}

	static boolean isEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	static boolean sameValue(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static boolean startsWith(String s, String prefix) {
		return StringUtils.startsWith(s, prefix, false);
	}

	static String describe(Throwable t) {
		return StringUtils.getMessage(t);
	}

	static String newGuid() {
		return StringUtils.newGuid();
	}

	/** Base64 of the UTF-8 text. */
	static String encode(String s) {
		return StringUtils.base64Encode(s);
	}

	/** UTF-8 text of Base64 data. */
	static String decode(String s) {
		return StringUtils.base64Decode(s);
	}
}
