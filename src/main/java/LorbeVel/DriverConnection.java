package LorbeVel;

/**
 * The connection a JDBC driver object works on; the statements, result sets and metadata the
 * driver API creates are bound to it.
 */
public class DriverConnection extends Connection2 {
	public DriverConnection() {
	}

	/**
	 * The data source the statements run through: the connector's connection chain
	 * (Configuration.createResource), made for this connection on first use.
	 */
	@Override
	public Connection3 getSourceMetadata() {
		Connection3 source = super.getSourceMetadata();
		if (source == null) {
			try {
				source = Configuration.createResource(this, QueryType.SELECT);
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			setAttribute(Connection3.class.getName(), source);
		}
		return source;
	}
}
