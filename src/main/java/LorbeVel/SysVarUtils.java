package LorbeVel;

/**
 * Checks on names in SQL statements: system variables ("@@name") and aliases the query rewriter
 * gives itself.
 */
final class SysVarUtils {
	/** Prefix of the aliases the rewriter gives to anonymous tables. */
	private static final String ANONYMOUS_ALIAS = "ANONYMOUSALIAS__";

	private SysVarUtils() {
	}

	static boolean hasValue(String s) {
		return !StringUtils.isNullOrEmpty(s);
	}

	static boolean isNotEmpty(String s) {
		return hasValue(s);
	}

	/** Whether name is a system variable, as "@@version". */
	static boolean isSystemVariable(String name) {
		return name != null && name.startsWith("@@");
	}

	/** Whether an alias is empty or one the rewriter gave itself, so it must stay as it is. */
	static boolean isReservedAlias(String alias) {
		return StringUtils.isNullOrEmpty(alias) || alias.regionMatches(true, 0, ANONYMOUS_ALIAS, 0, ANONYMOUS_ALIAS.length());
	}
}
