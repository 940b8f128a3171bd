package LorbeVel;

/**
 * Sends the $batch request that a session's properties describe (postdata, batchid,
 * continueonerror, ...) to the OData service; the responses of its parts become the session's
 * output items.
 */
public class SessionTask extends ConnectionPropertyApplier implements Authenticator {
  @Override
  public void configure(ConfigSession session) throws ConnectorException {
    request = new ODataConnector(session);
    applyConnection(session);
    request.executeBatch();
  }

  @Override
  public String getAuthUrl() {
    return "";
  }
}
