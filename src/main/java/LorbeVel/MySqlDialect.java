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

	/**
	 * The merge MariaDbAdapter runs: the source table's rows inserted into the target, a row whose
	 * key is there already updating the target's non-key columns (keys are positions in columns);
	 * where every column is a key, each is set to itself, so the update list is never empty.
	 */
	@Override
	public String buildPagedQuery(String target, String source, java.util.List<String> columns, int[] keys) throws Exception {
		StringBuilder names = new StringBuilder(), updates = new StringBuilder();
		for (int i = 0; i < columns.size(); i++) {
			String name = quoteIdentifier(columns.get(i));
			int column = i;
			names.append(i > 0 ? ", " : "").append(name);
			if (keys.length == columns.size() || java.util.Arrays.stream(keys).noneMatch(key -> key == column)) {
				updates.append(updates.length() > 0 ? ", " : "").append(name).append(" = VALUES(").append(name).append(')');
			}
		}
		return "INSERT INTO " + target + " (" + names + ") SELECT " + names + " FROM " + source + " ON DUPLICATE KEY UPDATE " + updates;
	}

	/** The server version the merge needs (INSERT ... ON DUPLICATE KEY UPDATE came with MySQL 4.1). */
	@Override
	public String getSchemaQuery() throws Exception {
		return "4.1";
	}
}
