package LorbeVel;

public class ODataInsertHandler extends ODataEntryWriter implements Authenticator
{

  /**
   * Does nothing for native connections and rejects anything that is not an API Server resource
   * before the request is built.
   */
  @Override
  public void configure(ConfigSession session)
    throws ODataException
  {
    SchemaAccess connection = (SchemaAccess)session.getObject("connection");

    if (ApiServerSupport.isSkipped(connection))
    {
      return;
    }
    
    if (!(ApiServerSupport.isApiServerUrl(connection))) {
      throw ODataErrors.newError(327683, "{0} - Unsupported Url. The url must be set to a valid API Server resource.", new Object[] { "ODataInsert" });
    }

    super.initialize(session);
    // Inserts go out as a single request, never inside a changeset.
    this.inChangeset = false;
    ApiServerSupport.prepareRequest(session, this.properties);

    super.prepareRequest(session);
  }

  @Override
  public String getAuthUrl()
  {
    return super.getAuthUrl();
  }
}
