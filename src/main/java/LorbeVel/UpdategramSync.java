package LorbeVel;

import java.util.List;

/**
 * Runs the sync blocks parsed from the named operation's text and returns one result carrying the
 * summed update count.
 */
class UpdategramSync extends BaseStatement2
{

  @Override
  protected void prepare()
    throws Exception
  {
  }
  
  @Override
  protected CacheResultSet passThrough(CacheResultSet rs)
    throws Exception
  {  
    return rs;
  }

  /**
   * Each block's failure is recorded as "Sync[n]: message" and the loop goes on, so every block is
   * tried before one combined error is thrown.
   */
  public CacheResultSet executeSyncs()
    throws Exception
  {
    BatchExecutor batch = null;
    String sql;
    List params;
    NamedOperation operation = statement.getNamedOperation();
    SyncParser parser = new SyncParser(operation.getText());
    StringBuilder sb = new StringBuilder();
    int index = 1;
    int counted = 0;

    // More than one block is refused only when the enablemultiplesyncs property is set to a false
    // value; an unset or empty property allows it.
    SyncBlock[] blocks = parser.getBlocks();
    if (blocks.length > 1
      && !isMultipleSyncsEnabled())
    {
      throw DbException.create(ErrorCode.STMT, "Multiple sync blocks were detected but EnableMultipleSyncs was set to false.");
    }
    
    int result = 0;
    ValueConverter converter = connection.getValueConverter();
    for (SyncBlock block : blocks)
    {
      try
      {
        // A one-entry block runs as a single statement; larger blocks are queued on a batch
        // prepared against the table of their first statement.
        if (block.size() == 1)
        {
          SyncEntry entry = block.get(0);
          sql = entry.toSql(ApiRequestContext.createByName(getConnectionSettings().getName()));
          params = entry.params;
          // The shared parameter list is cleared per entry so values from the previous entry never
          // leak into this one.
          parameters.clear();
          for(Object o : params)
          {
            SyncParam p = (SyncParam)o;
            int type = TypeCodes.code(p.type);
            Object val = converter.convert((Object) p.value, type, 0);
            Parameter parm = new Parameter(p.name, val);
            parameters.add(parm);
  
          }

          
          CacheResultSet rs = null;
          try
          {
            rs = executeStatement(sql, parameters);
            // Only positive counts are added, so a statement reporting -1 (unknown) does not
            // reduce the total.
            if (rs.getUpdateCount() > 0)
              result += rs.getUpdateCount();
          }
          finally
          {
            if (rs != null)
              rs.close();
          }
        }
        else
        {
          for (int i = 0; i < block.size(); i++)
          {
            Sql nsql = Sql.parse(block.get(i).getText());
            // The batch is created once and reused by every later multi-entry block, so all
            // entries go to the table named by the first one.
            if (batch == null)
              batch = connection.prepareBatch(nsql.getTableName());
                  
            params = block.get(i).params;
            parameters.clear();
            for(Object o : params)
            {
              SyncParam p = (SyncParam)o;
              int type = TypeCodes.code(p.type);
              Object val = converter.convert((Object) p.value, type, 0);
              Parameter parm = new Parameter(p.name, val);
              parameters.add(parm);
    
            }
            
            batch.addBatch(null, nsql, parameters);
          }
        }
      }
      catch (Exception ex)
      {
        if (sb.length() > 0)
          sb.append(StringUtils.getSystemProperty("line.separator", "\r\n"));
        
        sb.append("Sync[" + index + "]: " + StringUtils.getMessage(ex));
      }
      
      // The batch is still read after a caught exception, so entries added before the failure are
      // counted and their errors reported.
      if (batch != null)
      {
        int[] counts = batch.getUpdateCounts();
        if (counts != null)
        {
          // Entries without an error add their count; failed entries add a message under the
          // current block index instead.
          int start = counted;
          counted = counts.length;
          for (int i = start; i < counts.length; i++)
          {
            Exception err = batch.getError(i);
            if (err == null)
              result += counts[i];
            else
            {
              if (sb.length() > 0)
                sb.append(StringUtils.getSystemProperty("line.separator", "\r\n"));
              
              sb.append("Sync[" + index + "]: " + StringUtils.getMessage(err));
            }
          }
        }
      }

      index++;
    }
    
    // Throw any collected sync errors.
    if (sb.length() > 0)
      throw DbException.createFormatted(ErrorCode.STMT, "Updategrams error: {0}", new Object[] { sb.toString() });
        
    // Now simply return the update count.
    return new QueryBuilder(connection, null).setUpdateCount(result).build();
  }
  
  private CacheResultSet executeStatement(String sql, ColumnList args)
    throws Exception
  {
    StatementBuilder builder = new StatementBuilder();
    return builder.prepare(connection, 1, sql).execute(args);
  }
  
  private Boolean isMultipleSyncsEnabled()
    throws ConnectorException
  {
    // Defaults to true: an absent or empty property leaves multiple syncs enabled, while an
    // unparsable value becomes false.
    boolean result = true;
    String prop = connection.getProperty("enablemultiplesyncs");
    if (prop != null && prop.length() > 0)
      result = StringUtils.parseBoolean(prop, false);

    return result;
  }
}
