package LorbeVel;

/**
 * A rule that rewrites parts of a statement: column expressions of the clauses and tables it
 * matches, and tables of the FROM clause.
 */
abstract class RewriteRule {

	/**
	 * Whether the rule applies to a column of the given clause (1 select list, 3 criteria, 4 group
	 * by, 5 having, 6 order by, 0 anything else) read from the table prefix.suffix.name.
	 */
	protected abstract boolean matches(int clause, String prefix, String suffix, String name, String columnName);

	/** The rewritten expression, or the same expression when the rule leaves it unchanged. */
	protected abstract Expression2 rewrite(Expression2 e) throws Exception;

	/**
	 * The rewritten table, or the same object when the rule leaves it unchanged; a rule on column
	 * expressions leaves every table unchanged.
	 */
	public TableName apply(TableName table, boolean recursive) throws Exception {
		return table;
	}
}
