package LorbeVel;

/**
 * Driver factory for the PostgreSQL JDBC driver and the drivers built on it (Redshift, AlloyDB):
 * double-quoted identifiers, schemas, sequences and LIMIT paging. createInstance returns copy().
 */
class BaseDriver extends JdbcDriverFactory {
	private static final BaseSqlTransformer dialect = new PostgreSqlDialect();

	/**
	 * Statements are written in the PostgreSQL syntax (ALTER TABLE actions, serial columns).
	 */
	@Override
	public BaseSqlTransformer getDialect() {
		return dialect;
	}

	@Override
	public String getDefaultClassName() {
		return "org.postgresql.Driver";
	}

	@Override
	public JdbcDriverFactory createInstance() {
		return copy();
	}

	/**
	 * A fresh factory of the same kind.
	 */
	public JdbcDriverFactory copy() {
		return new BaseDriver();
	}

	@Override
	public boolean supportsNullableColumns() {
		return true;
	}

	@Override
	public boolean supportsSequences() {
		return true;
	}

	@Override
	public boolean supportsMerge() {
		return false;
	}

	@Override
	public boolean supportsPaging() {
		return true;
	}

	@Override
	public boolean supportsSchemas() {
		return true;
	}
}
