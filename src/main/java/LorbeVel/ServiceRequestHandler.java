package LorbeVel;

/**
 * Authenticator that applies the connection settings and then queries the session's url, urltype
 * and httpmethod.
 */
public class ServiceRequestHandler extends ConnectionPropertyApplier implements Authenticator {
    @Override
    public void configure(ConfigSession session) throws ConnectorException {
        request = new ODataConnector(session);
        // Settings must be applied after the connector is created and before the query runs.
        applyConnection(session);
        request.query(session.getProperty("url"), session.getProperty("urltype"), session.getProperty("httpmethod"));
    }

    @Override
    public String getAuthUrl() {
        return "";
    }
}
