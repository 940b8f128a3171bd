package LorbeVel;

/**
 * The <code>ExplainCommand</code> class executes the EXPLAIN statement.
 */

public class ExplainCommand extends Executor
{
  @Override
  public ResultSet2 execute() throws Exception
  {
    Connection3 connection;

    connection = getConnection().getSourceMetadata();

    // Pass-through hands the whole statement to the data source unchanged.
    if (this.connection.isQueryPassthrough())
    {
      ResultHandle handle;
      ExprParser statement;

      // The statement is cloned, so setting options never touches the parsed original.
      statement = (ExprParser)this.statement.clone();

      // prepare query handle
      handle = prepare(connection, new QueryRef(statement, getParameters(), null, null));

      // modify handle options
      handle.setOptions(handle.getOptions().toBuilder().setQueryPassThrough(true)
          .build());

      return connection.execute(handle, getParameters(), options);
    }
    else
    {
      ResultHandle handle;
      ExplainStatement explainStatement;
      ExprParser statement;

      // parse the EXPLAIN statement
      explainStatement =
          ((ExprParser)this.statement.clone()).getExplain();

      // Only a single non-nested SELECT can be explained.
      if (explainStatement == null)
      {
        throw ErrorFactory5.create(ErrorCategory.STMT,
            "Invalid EXPLAIN statement");
      }

      // retrieve target
      statement = explainStatement.getQuery();

      if (statement == null || statement.getRoot() == null)
      {
        throw ErrorFactory5.create(ErrorCategory.STMT,
            "EXPLAIN requires a valid query to analyze");
      }
      else if (statement.getExplain() != null)
      {
        throw ErrorFactory5.create(ErrorCategory.STMT,
            "EXPLAIN cannot be nested");
      }
      else if (statement.getSelect() == null)
      {
        throw ErrorFactory5.create(ErrorCategory.STMT,
            "EXPLAIN supports only SELECT queries");
      }
      // check that the execution plan can be described
      if (!ExecModel.hasExecModelInChain(connection))
      {
        String message;

        message = "EXPLAIN describes only client-side execution plan " +
          "for the SELECT query. " +
          "It is not supported by this driver configuration. If your " +
          "database supports EXPLAIN natively, set QueryPassThrough=true " +
          "to pass the statement directly to the data source.";

        throw ErrorFactory5.create(ErrorCategory.STMT, message);
      }
      else
      {
        String logFile;

        logFile = explainStatement.getOption("FileName");

        if (!StringUtils.isEmpty(logFile))
        {
          String message;

          message = "writing EXPLAIN statement result to the file " + logFile;

          trace(8192, message);
        }
      }

      // prepare statement: apply the connection's normalization rules to the query
      applyRules(statement);

      // prepare query handle
      handle = prepare(connection, new QueryRef(statement, getParameters(), null, null));

      // monitor query execution
      ResultSet2 resultSet = null;
      // Monitoring has to start before execution so that finish can build the plan result.
      boolean monitorQuery = ExplainMode.begin(explainStatement, handle);

      try
      {
        try
        {
          // execute the query
          resultSet = connection.execute(handle, getParameters(), options);
        }
        catch (Exception ex)
        {
          // rethrow the exception only in verbose mode
          if (ExplainMode.isVerbose(handle))
          {
            throw ex;
          }
        }
      }
      finally
      {
        if (monitorQuery)
        {
          // finish monitoring the query execution
          resultSet = ExplainMode.finish(handle, resultSet);
        }
      }

      return resultSet;
    }
  }
}
