package LorbeVel;

final class FieldListHandler extends DatabaseRouter
{
  
  public FieldListHandler(TaskContext connection, MessageLogger2 database)
  {
    super(connection, database);
  }

  @Override
  public Clock handle(Command packet) throws Exception
  {
    // Handles COM_FIELD_LIST: logs it, checks privilege on the session catalog, then returns that
    // table's column metadata.
    connection.log(2, database.getConnectionId(), Command.commandName(packet.getCommandCode()) + " " + packet.getTableName());
    
    // Without a current catalog, the lookup and the privilege check use INFORMATION_SCHEMA.
    String catalogName = database.getSession().catalog != null ?
      database.getSession().catalog.getName() : "INFORMATION_SCHEMA";

    String tableName = packet.getTableName();
    
    String commandText = "COM_FIELD_LIST " + packet.getTableName();
        
    PrivilegeChecker fieldChecker = PrivilegeChecker.forDatabase
      (database.getServer().privileges,
       database.getServer().privileges.find(catalogName)
      );
    
    boolean hasPrivelege = fieldChecker.isAllowed(database.getSession().user.getName(), PrivilegeType.Select_priv);
    
    // A denied user gets an error packet, which is also logged at level 0; no query is built.
    if(!hasPrivelege) {
      
      String detailedMessage = ErrorMessages3.format
        ("Access denied for user '{0}'@'{1}'. {2}",
         new Object[]{database.getSession().user.getName(), database.getSession().user.getHost(), 
           ErrorMessages3.format("The user {0} does not have the permission for {1}", 
                                 new Object[]{database.getSession().user.getName(), commandText})});
      
      connection.log(0, database.getConnectionId(), detailedMessage);

      return new ErrorResponse(database, 
                               ErrorCode.ACCESS_DENIED.withMessage(detailedMessage));
    }
    
    ColumnsMetadataQuery query = new ColumnsMetadataQuery(database);

    query.setCatalogName(catalogName);
    query.setTableName(tableName);
    // The data source is looked up by the same catalog name that the privilege check used.
    query.setConnection(findDatabase(catalogName));
        
    return new EncodedDataPacket(database, query.buildResult());
  }
  
}
