package LorbeVel;

/**
 * Driver factory for a cdata.jdbc.* driver named by its class: the generic one forUrl uses for
 * unregistered cdata names, and the base of the registered ones.
 */
class CDataDriverFactory extends JdbcDriverFactory {
	private String driverName;

	public CDataDriverFactory() {
	}

	public CDataDriverFactory(String driverName) {
		this.driverName = driverName;
		setClassName(driverName);
	}

	@Override
	public String getDefaultClassName() {
		return this.driverName;
	}

	@Override
	public JdbcDriverFactory createInstance() {
		return new CDataDriverFactory(getDriverClassName());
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
