package LorbeVel;

/**
 * Driver factory for Oracle that supplies the Oracle JDBC driver class.
 */
class OracleDriverAdapter extends OracleDialect {

	@Override
	public String getDefaultClassName() {
		return "oracle.jdbc.driver.OracleDriver";
	}
	
	@Override
	public JdbcDriverFactory createInstance() {
		return new OracleDriverAdapter();
	}
}
