package LorbeVel;

public class ODataInsertHandler extends ODataEntryWriter implements Authenticator
{

  /**
   * Does nothing for native connections and rejects anything that is not an API Server resource
   * before the request is built.
   */
  @Override
  public void configure(ConfigSession session)
    throws ConnectorException
  {
    SchemaAccess connection = (SchemaAccess)session.getObject("connection");

    if (InsertRules.isNative(connection))
    {
      return;
    }
    
    if (!(InsertRules.isApiServer(connection))) {
      throw ODataErrors.newError(327683, "{0} - Unsupported Url. The url must be set to a valid API Server resource.", new Object[] { "ODataInsert" });
    }

    super.initialize(session);
    // Inserts go out as a single request, never inside a changeset.
    this.changesetOpen = false;
    InsertRules.applyBody(session, this.payload);

    super.prepareRequest(session);
  }

  @Override
  public String getAuthUrl()
  {
    return super.getAuthUrl();
  }
}
