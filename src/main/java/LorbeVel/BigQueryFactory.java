package LorbeVel;

/**
 * Driver factory for the Google Cloud SQL driver (com.google.cloud.sql.Driver), a MySQL server:
 * backtick-quoted identifiers.
 */
class BigQueryFactory extends JdbcDriverFactory {
	@Override
	public String getDefaultClassName() {
		return "com.google.cloud.sql.Driver";
	}

	@Override
	public JdbcDriverFactory createInstance() {
		return new BigQueryFactory();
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
}
