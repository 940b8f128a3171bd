package LorbeVel;

/**
 * SQL Server statement writer: identifiers go in brackets, with a ']' inside a name doubled.
 */
class SqlServerSqlTransformer extends BaseSqlTransformer {
	@Override
	public String quoteIdentifier(final String name) throws Exception {
		if (name == null) {
			return null;
		}
		return "[" + name.replace("]", "]]") + "]";
	}
}
