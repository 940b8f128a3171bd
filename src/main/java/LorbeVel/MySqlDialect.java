package LorbeVel;

/**
 * Driver factory for the MySQL JDBC driver: backtick-quoted identifiers, LIMIT paging, no
 * sequences and no MERGE statement.
 */
class MySqlDialect extends JdbcDriverFactory {
	@Override
	public String getDefaultClassName() {
		return "com.mysql.jdbc.Driver";
	}

	@Override
	public JdbcDriverFactory createInstance() {
		return new MySqlDialect();
	}

	/**
	 * Statements are parsed with the MySQL syntax (system variables and the like).
	 */
	@Override
	public BaseSqlTransformer getDialect() {
		return MySqlStatementParser.getInstance();
	}

	@Override
	public String getQuoteFormat() {
		return "`%s`";
	}

	@Override
	public boolean supportsNullableColumns() {
		return true;
	}

	@Override
	public boolean supportsSequences() {
		return false;
	}

	@Override
	public boolean supportsMerge() {
		return false;
	}

	@Override
	public boolean supportsPaging() {
		return true;
	}
}
