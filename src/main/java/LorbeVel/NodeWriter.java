package LorbeVel;

/**
 * Passes every result set straight to process.
 */
class NodeWriter extends ResultSetHandler
{
  @Override
  protected void handle(ResultSet2 resultSet) throws Exception
  {
    process(resultSet);
  }
}
