package LorbeVel;

/**
 * The connection test for a MariaDB variant: opens the connection through the MariaDB data access
 * and runs its driver-level connection test.
 */
class MariaDbTestStep extends SetupStep
{
  @Override
  public String getLabel()
  {
    return "";
  }

  @Override
  public void run(ConfigSession con)
    throws ODataException
  {
    MariaDBDataAccess access = new MariaDBDataAccess((SchemaAccess)con.getObject("connection"));
    try
    {
      access.testConnection();
    }
    catch (Exception x)
    {
      throw ExceptionWrapper.wrap(x, ErrorBuilder.create("Test Connection failure.").category(ErrorCategory.DATA_SOURCE).build());
    }
    finally
    {
      try {
        access.disconnect();
      } catch (Exception ignore) {
      }
    }
  }
}
