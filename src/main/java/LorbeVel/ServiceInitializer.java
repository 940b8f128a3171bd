package LorbeVel;

public class ServiceInitializer 
  extends ConnectionPropertyApplier 
  implements Authenticator
{
  @Override
  public void configure(ConfigSession config) 
    throws ConnectorException
  {
    // The connector must exist before applyConnection runs, and the feed is queried only after the
    // settings are applied.
    request = new ODataConnector(config);
    applyConnection(config);
    request.queryFeed();
  }
  @Override
  public String getAuthUrl(){
    // The hash is always empty.
    return "";
  }
}
