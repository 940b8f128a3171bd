package LorbeVel;

/**
 * Driver factory for the Oracle JDBC driver: quoted identifiers are upper case (see
 * JdbcDriverFactory.quoteIdentifier), with sequences and MERGE.
 */
class OracleDialect extends JdbcDriverFactory {
	public OracleDialect() {
	}

	public OracleDialect(String className) {
		setClassName(className);
	}

	@Override
	public String getDefaultClassName() {
		return "oracle.jdbc.OracleDriver";
	}

	@Override
	public JdbcDriverFactory createInstance() {
		return new OracleDialect(getDriverClassName());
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
		return true;
	}

	@Override
	public boolean supportsSchemas() {
		return true;
	}
}
