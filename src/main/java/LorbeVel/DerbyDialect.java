package LorbeVel;

/**
 * Driver factory for Apache Derby (embedded and client): quoted identifiers are upper case (see
 * JdbcDriverFactory.quoteIdentifier).
 */
class DerbyDialect extends JdbcDriverFactory {
	@Override
	public String getDefaultClassName() {
		return "org.apache.derby.jdbc.EmbeddedDriver";
	}

	@Override
	public JdbcDriverFactory createInstance() {
		return new DerbyDialect();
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
	public boolean supportsSchemas() {
		return true;
	}
}
