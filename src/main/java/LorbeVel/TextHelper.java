package LorbeVel;

/**
 * Text helpers of the storage and script code, sharing StringUtils.
 */
final class TextHelper {
	private TextHelper() {
	}

	static boolean toBoolean(String s, boolean def) {
		return StringUtils.toBoolean(s, def);
	}

	static boolean isEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	static boolean isNullOrEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	static boolean startsWith(String s, String prefix, boolean ignoreCase) {
		return StringUtils.startsWith(s, prefix, ignoreCase);
	}

	static boolean endsWith(String s, String suffix, boolean ignoreCase) {
		return StringUtils.endsWith(s, suffix, ignoreCase);
	}

	/** A path with '\' made '/' and no trailing '/'. */
	static String normalize(String path) {
		if (path == null) {
			return null;
		}
		String p = path.trim().replace('\\', '/');
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/** The lookup key of a name (lower case). */
	static String toKey(String s) {
		return StringUtils.toLowerCase(s);
	}
}
