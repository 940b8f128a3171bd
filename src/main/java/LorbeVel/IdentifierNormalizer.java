package LorbeVel;

/**
 * Puts identifiers in the form a SQL dialect stores them.
 */
final class IdentifierNormalizer {
	private IdentifierNormalizer() {
	}

	/**
	 * A name in the dialect's quotes loses the quotes and keeps its case; any other name is folded
	 * to upper or lower case when the dialect folds unquoted identifiers.
	 */
	static String normalize(String name, SqlDialect dialect) {
		if (name == null || dialect == null) {
			return name;
		}
		String unquoted = IdentifierParser.unquote(name, dialect);
		if (!unquoted.equals(name)) {
			return unquoted;
		}
		if (dialect.usesUpperCase()) {
			return name.toUpperCase();
		}
		if (dialect.usesLowerCase()) {
			return name.toLowerCase();
		}
		return name;
	}
}
