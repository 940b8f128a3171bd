package LorbeVel;

/**
 * Supplies the Redshift JDBC driver class name; each call to createInstance returns a new driver.
 */
class RedshiftDriver extends BaseDriver {
	
	@Override
	public String getDriverClassName() {
		return "com.amazon.redshift.jdbc.Driver";
	}

	@Override
	public JdbcDriverFactory createInstance() {
		return new RedshiftDriver();
	}
}
