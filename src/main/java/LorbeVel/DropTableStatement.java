package LorbeVel;

/**
 * Executes DROP TABLE table_spec
 */
class DropTableStatement extends Executor
{
  /**
   * Executes the DROP TABLE statement and returns the result.
   */
  @Override
  public ResultSet2 execute() throws Exception
  {
    QueryRef qn = new QueryRef(statement, parameters, null, null);

    Connection3 source = getConnection().getSourceMetadata();

    command = prepare(source, qn);

    // Execute DropTableQuery
    ResultSet2 schemaResult = source.execute(command, parameters, options);

		// A failed schema-cache reset is only logged, so the drop result is still returned.
		if (connection.getBoolean(ConnectionProperty2.ResetSchemaCacheOnDDL, false))
		{
			try
			{
	      resetSchemaCache();
			}
			catch (Exception e)
			{
				connection.log(3, LogCategory.SCHEMA_CACHE, "Resetting cache in DROP TABLE statement is failed. Error: " + StringUtils.getMessage(e));
			}
		}

		return schemaResult;
  }

  @Override
  public void validate() throws Exception
  {
    super.validate();

    // A DROP permission check runs only when checkPermissions is set, after the base validation.
    if (checkPermissions) checkPermission(1, "DROP");
  }
}
