package LorbeVel;

public class ServiceInitializer 
  extends ConnectionPropertyApplier 
  implements Authenticator
{
  @Override
  public void initialize(ConfigSession config) 
    throws ODataException
  {
    // The connector must exist before applyConnection runs, and the feed is queried only after the
    // settings are applied.
    request = new ODataConnector(config);
    applyConnection(config);
    request.queryFeed();
  }
  @Override
  public String getHash(){
    // The hash is always empty.
    return "";
  }
}
