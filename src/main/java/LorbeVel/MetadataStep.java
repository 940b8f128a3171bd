package LorbeVel;

/**
 * Reads the OData service's $metadata (or the columns of a FeedURL) with the session's settings
 * into an entity model: run it as a session item, then take the model with build.
 */
public class MetadataStep extends ConnectionPropertyApplier implements Authenticator {
  private ResultBatch result;

  @Override
  public void configure(ConfigSession session) throws ConnectorException {
    request = new ODataConnector(session);
    applyConnection(session);
    request.loadMetadata(false);
    result = request.getMetadata();
  }

  /** The model read by the last run; null before any run. */
  public ResultBatch build() {
    return result;
  }

  /** Drops the model and the connector's cached copy once the caller is done with them. */
  public void finish() {
    if (request != null) {
      request.clearMetadata();
    }
    result = null;
  }

  @Override
  public String getAuthUrl() {
    return "";
  }
}
