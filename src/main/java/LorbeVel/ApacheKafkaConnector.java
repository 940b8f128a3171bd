package LorbeVel;

public class ApacheKafkaConnector extends DatabaseDialect2
{

  public ApacheKafkaConnector(SchemaAccess args)
  {
    super(args);
  }

  @Override
  public String getProviderName()
  {
    return "ApacheKafka";
  }

  @Override
  protected void openConnection(boolean refresh) throws Exception
  {
    super.openConnection(refresh);
    // Runs after the base connect so ALTER is added to the capabilities the base set up.
    enableAlter();
  }
 
  /**
   * True for the cdata.jdbc Apache Kafka driver and connection class names.
   */
  public static boolean isFamily(String driverClassName)
  {
    return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.apachekafka.ApacheKafkaConnection")
        || StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.apachekafka.ApacheKafkaDriver");
  }

  /**
   * True for URLs starting with "kafka" or with the driver class name, ignoring case; false for
   * null or empty.
   */
  public static boolean isKafkaUrl(String url) 
  {
    if(StringUtils.isNullOrEmpty(url))
      return false;
    else  // See if the string matches the driver url
      return StringUtils.startsWithIgnoreCase(url, "kafka") 
    || StringUtils.startsWithIgnoreCase(url, "cdata.jdbc.apachekafka.ApacheKafkaDriver");
  }

  private void enableAlter()
  {
    /*
     * allow ALTER statements to be processed
     */
    capabilities = super.getSettings();
    
    // Add Alter statement to Supported Commands list
    String[] ops = capabilities.hosts;
    String[] newOps = new String[ops.length + 1];
    System.arraycopy(ops, 0, newOps, 0, ops.length);
    newOps[newOps.length - 1] = "ALTER";
    capabilities.hosts = newOps;

  }  

  @Override
  public String buildSqlText(AbstractDatabaseCatalog node)
    throws Exception
  {
    // ADD COLUMN is rewritten as a SELECT over the table's existing columns plus the new
    // definitions.
    if (node instanceof DataStatement
      && ((DataStatement)node).getAlteration() instanceof AddColumnStatement)
    {
      AddColumnStatement addColumn = (AddColumnStatement)((DataStatement)node).getAlteration();
      TableName tableName = node.getSchema();  
      
      // Get the full set of columns.
      ColumnSpec[] columns = getColumns3(tableName.getPrefix(), tableName.getSuffix(), tableName.getName(), (String)null);
      
      Select generatedNode = new Select(null);
      generatedNode.setTable(tableName);
      
      // Create a RowList to hold all the columns
      RowList projections = new RowList<>();
      
      // Add all columns except Offset, Timestamp and Partition to the RowList
      for(ColumnSpec column :columns)
      {
        // Offset, Timestamp and Partition are left out of the projection and are not carried into
        // the generated statement.
        if(StringUtils.equalsIgnoreCase(column.getName(), "Offset") 
          || StringUtils.equalsIgnoreCase(column.getName(), "Timestamp")
          || StringUtils.equalsIgnoreCase(column.getName(), "Partition"))
          continue;

        projections.add(new Column(column.getColumn(), column.getColumn(), false));
      }
      
      // Add columns added by ALTER TABLE
      for (ColumnDefinition def : addColumn.getColumns())
        projections.add(def);
      
      generatedNode.setColumns(projections);
           
      return super.buildSqlText(generatedNode);
    }

    return super.buildSqlText(node);
  }
  
  @Override
  public IntArrayBuilder create(ResultSet2 rs, TableName tableName, Context2 context)
    throws Exception
  {
    // Disable the column alteration flags on a copy of the context.
    Context2 newContext = context.copy();
    // The flags are cleared on a copy, so the caller's context keeps its own flags.
    if(newContext.has(1) == true)
    {
      // Clears bits 8, 0x20, 4 and 0x10; together these are the data type, size, drop and name
      // alterations named in the log line.
      newContext.flags &= ~8;
      newContext.flags &= ~0x20;
      newContext.flags &= ~4;
      newContext.flags &= ~0x10;

      logWithLevel(2, LogCategory.SCHEMA.forConnection(getUserConnectionId()), "The column data type/size/drop/name alteration are disabled.", new Object[0]);

    }
    return super.create(rs, tableName, newContext);
  }
 
}
