package LorbeVel;

class PostgreSqlDriver extends BaseDriver
{
	public PostgreSqlDriver()
	{
		// The class name is set here and also returned by getDriverClassName; keep the two the
		// same.
		super.setClassName("cdata.jdbc.postgresql.PostgreSQLDriver");
	}

	@Override
	public String getDriverClassName()
	{
		return "cdata.jdbc.postgresql.PostgreSQLDriver";
	}

	@Override
	public JdbcDriverFactory createInstance()
	{
		// Returns a fresh instance, so any later changes to this one are not carried into the
		// copy.
		return new PostgreSqlDriver();
	}
}
