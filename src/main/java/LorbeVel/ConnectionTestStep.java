package LorbeVel;

class ConnectionTestStep extends SetupStep
  implements Authenticator
{
  @Override
  public String getLabel()
  {
    return "";
  }

  /**
   * Runs the configured TestQuery, or else a one-row select from TestTable; with neither set
   * nothing is checked.
   */
  @Override
  public void run(ConfigSession con)
    throws ODataException
  {
    Connection2 conn = (Connection2)con.getObject("connection");
    String test = "";
    if (!StringUtils.isEmpty(conn.getProperty("TestQuery")))
      test = conn.getProperty("TestQuery");
    else if (!StringUtils.isEmpty(conn.getProperty("TestTable")))
      test = new StringBuffer().append("SELECT * FROM [").append(conn.getProperty("TestTable")).append("] LIMIT 1").toString();
    ResultHandle query;

    if (!StringUtils.isEmpty(test))
    {
      query = null;
      ResultSet2 data = null;
      try
      {
        // The statement runs through the connection's data source, the way the driver's do.
        Connection3 source = conn.getSourceMetadata();
        query = source.createStatement(new QueryRef(ExprParser.parse(test), AbstractStatement.QUERY));
        // An 8 second timeout keeps the test from hanging on a stalled source.
        query.setTimeout(8);
        data = source.execute(query, new ParamList(), 0);
      }
      catch (Exception x)
      {
        throw ExceptionWrapper.wrap(x, ErrorBuilder.create("Test Connection failure.").category(ErrorCategory.DATA_SOURCE).build());
      }
      finally
      {
        if (data != null) {
          try {
            data.close();
          } catch (Exception ignore) {
          }
        }
        if (query != null) {
          try {
            query.close();
          } catch (Exception ignore) {
          }
        }
      }
    }
  }
}
