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

	/** Names the statement after the keyword the tokens were opened with (see ConnectionWrapper3.setName). */
	static void process(AbstractDatabaseCatalog statement, ConnectionWrapper3 tokens) {
		statement.setName(tokens.getName());
	}

	/** Whether name is a system variable, as "@@version". */
	static boolean isSystemVariable(String name) {
		return name != null && name.startsWith("@@");
	}

	/** Whether the expression names a system variable, as "@@version". */
	static boolean isSystemVariable(Expression2 e) {
		return e instanceof ColumnExpression && isSystemVariable(((ColumnExpression) e).getIdentifier());
	}

	/** Whether the expression is a variable reference, as "@name" or "@@name". */
	static boolean isVariable(Expression2 e) {
		return e instanceof ColumnExpression && ((ColumnExpression) e).isVariable();
	}

	/** Adds the joins of the table's join chain to the list, in order. */
	static void addJoins(ColumnList joins, Expression table) {
		for (Join join = table == null ? null : table.getPredicate(); join != null;
				join = join.getTarget() == null ? null : join.getTarget().getPredicate())
			joins.add(join);
	}

	/** Whether an alias is empty or one the rewriter gave itself, so it must stay as it is. */
	static boolean isReservedAlias(String alias) {
		return StringUtils.isNullOrEmpty(alias) || alias.regionMatches(true, 0, ANONYMOUS_ALIAS, 0, ANONYMOUS_ALIAS.length());
	}
}
