package LorbeVel;

/**
 * Base of the OData operations: holds the connector that runs the operation's request, and gives
 * the session the connection's settings (url, credentials, format, OData version...) before it runs.
 */
public abstract class ConnectionPropertyApplier {

	protected ODataConnector request;

	/**
	 * Copies the connection's properties into the session's input and sets the connector's data
	 * format and OData version from them. The connector must have been created first. The session
	 * reads its input through a read-only view, so the properties are written through a writable one.
	 */
	protected void applyConnection(ConfigSession session) throws ODataException {
		Object connection = session.getObject("connection");
		if (connection instanceof Connection2)
			ConnectionPropertyMapper.applyProperties(session,
					new FeedItemWrapper(((FeedItemWrapper) session.getConfig()).getItem(), true), (Connection2) connection);
		try {
			request.setODataVersion(session.getProperty("odataversion"));
			request.setFormat(session.getProperty("format"));
		} catch (ODataException ex) {
			throw ex;
		} catch (ConnectorException ex) {
			throw ExceptionWrapper.wrap(ex);
		}
	}
}
