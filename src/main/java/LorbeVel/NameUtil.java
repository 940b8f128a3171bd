package LorbeVel;

/**
 * Helpers for dotted names (resource and table names).
 */
final class NameUtil {
	private NameUtil() {
	}

	/** The part before the first '.', or the whole name. */
	static String getFirstPart(String name) {
		int i = name == null ? -1 : name.indexOf('.');
		return i < 0 ? name : name.substring(0, i);
	}

	/** The part after the last '.', or the whole name. */
	static String getLastPart(String name) {
		int i = name == null ? -1 : name.lastIndexOf('.');
		return i < 0 ? name : name.substring(i + 1);
	}

	/** The name without its extension. */
	static String getBaseName(String name) {
		int i = name == null ? -1 : name.lastIndexOf('.');
		return i <= 0 ? name : name.substring(0, i);
	}

	/** The extension without its dot, or empty text. */
	static String getExtension(String name) {
		int i = name == null ? -1 : name.lastIndexOf('.');
		return i <= 0 ? "" : name.substring(i + 1);
	}

	/** A table name trimmed and without the quotes or brackets around it. */
	static String normalize(String name) {
		return StringUtils.unquoteIdentifier(StringUtils.trim(name));
	}
}
