package LorbeVel;

abstract class DatabaseRouter {

  protected final OkResult metadataProvider;

  protected TaskContext database;

  protected final SourceNode connection;

  protected static final OkResult sharedRegistry = new OkResult(0);

  protected DatabaseRouter(final TaskContext database, final SourceNode connection) {
    this.database = database;
    this.connection = connection;
    metadataProvider = new OkResult(0);
  }

  /**
   * Answers one client command: returns the response to write back.
   */
  public abstract CommandResult handle(Command command) throws Exception;

  /** The database a statement runs on: the one it names, else the current one, else INFORMATION_SCHEMA. */
  protected String databaseOf(ResolvedStatement statement) {
    return statement.getDatabaseName(database.hasCurrentDatabase() ? database.getCurrentDatabase() : "INFORMATION_SCHEMA");
  }

  protected BackendConnection findDatabase(String dbName) throws Exception {
    final UserPrivileges dbInstance = this.database.getCatalog().find(dbName);
    if (dbInstance != null) {
      return dbInstance.getConnection();
    }
    throw ExceptionWrapper.create(new DataSourceException(LocalizedMessages.format(
        "Unknown database '{0}'.", new Object[] { dbName })));
  }

  protected BackendConnection resolveDatabase(String[] dbsNames) throws Exception {
    // More than one database is allowed only when a shared database is configured, and then the
    // shared one is always returned.
    if (dbsNames.length > 1) {
      if (this.database.getSettings().sharedDatabase == null) {
        throw new MySqlDataException(ErrorMessages3
            .format("The Query on multiple databases is not supported."));
      } else {
        return this.database.getSettings().sharedDatabase;
      }
    } else if (dbsNames.length == 0) {
      // With no database named, the current database is used, otherwise INFORMATION_SCHEMA.
      if (this.database.hasCurrentDatabase()) {
        dbsNames = new String[] { this.database.getCurrentDatabase() };
      } else {
        dbsNames = new String[] { "INFORMATION_SCHEMA" };
      }
    }
    final String dbName = dbsNames[0];
    final UserPrivileges dbInstance = this.database.getCatalog().find(dbName);

    if (dbInstance == null) {
      throw ExceptionWrapper.create(new DataSourceException(LocalizedMessages.format(
          "Unknown database '{0}'.", new Object[] { dbName })));
    } else if (StringUtils.equalsIgnoreCase("INFORMATION_SCHEMA", dbName)
        || StringUtils.equalsIgnoreCase("mysql", dbName)
        || StringUtils.equalsIgnoreCase("CData", dbName)) {
      return dbInstance.getConnection();
    } else if (this.database.getSettings().sharedDatabase != null) {
      return this.database.getSettings().sharedDatabase;
    } else {
      return dbInstance.getConnection();
    }
  }

  protected void dispatchCommand(final ExprParser commandPacket, String[] dbsNames) throws Exception {
    // Multi-database commands, commands without tables, and system schemas are left unvisited.
    if (dbsNames.length > 1) {
      return;
    }
    if (commandPacket.getTables() == null) {
      return;
    }
    if (dbsNames.length == 0) {
      if (this.database.hasCurrentDatabase()) {
        dbsNames = new String[] { this.database.getCurrentDatabase() };
      } else {
        dbsNames = new String[] { "INFORMATION_SCHEMA" };
      }
    }
    if (StringUtils.equalsIgnoreCase("INFORMATION_SCHEMA", dbsNames[0])
        || StringUtils.equalsIgnoreCase("mysql", dbsNames[0])) {
      return;
    }
    TableVisitor visitor = null;
    // Mode 3 together with setDatabase is used when a shared database is configured; otherwise
    // mode 1 is used with no database name.
    if (this.database.getSettings().sharedDatabase == null) {
      visitor = new SchemaTableVisitor(null, 1);
    } else {
      visitor = new SchemaTableVisitor(null, 3);
      ((SchemaTableVisitor) visitor).setDatabase(dbsNames[0]);
    }
    visitor.rewrite(commandPacket);
  }

}
