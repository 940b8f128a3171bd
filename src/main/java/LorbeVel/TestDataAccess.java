package LorbeVel;

import java.util.HashMap;
import java.util.Hashtable;

public class TestDataAccess extends AbstractRealDbDataAccess {

  private static Hashtable<String, TestDataAccess> INSTANCES = new Hashtable<String, TestDataAccess>();

  private String key;
  public IntArrayBuilder schema;
  public ColumnSpec[] columns;
  public EntityMetadata[] tables;
  public PrimaryKeyInfo[] keys;
  public Hashtable<String, ResultSet2> cachedResults = new Hashtable<String, ResultSet2>();
  public QueryOptions queryOptions = new QueryOptions();
  private boolean enabled;

  /**
   * Lookup is case-insensitive, but the original casing is kept in key.
   */
  public static TestDataAccess getInstance(String key) {
    String name = key.toLowerCase();
    if (INSTANCES.containsKey(name)) {
      return INSTANCES.get(name);
    }
    TestDataAccess currentInstance = new TestDataAccess(null);
    currentInstance.key = key;
    INSTANCES.put(key.toLowerCase(), currentInstance);
    return currentInstance;
  }

  /**
   * getInstance never returns null, so the fallback branch never runs; the connection is always
   * replaced on the shared instance.
   */
  public static TestDataAccess forConnection(SchemaAccess dataConnection) {
    // Throws if no mockname is found, since readMockName then returns null.
    String key = readMockName(dataConnection).toLowerCase();
    TestDataAccess currentInstance = getInstance(key);
    if (currentInstance == null) {
      currentInstance = new TestDataAccess(dataConnection);
      currentInstance.key = key;
      INSTANCES.put(key.toLowerCase(), currentInstance);
    }
    currentInstance.dataConnection = dataConnection;
    return currentInstance;
  }

  protected TestDataAccess(SchemaAccess dataConnection) {
    super(dataConnection);

    queryOptions.debug = true;
    keys = new PrimaryKeyInfo[1];
    keys[0] = new PrimaryKeyInfo((short) 1, "testKey", null, null, "account", "id", null);
    // Capabilities the test connection reports as supported.
    queryOptions.hosts = new String[] { "CREATE", "ALTER", "DROP", "INSERT", "UPDATE", "DELETE", "MERGE", "BULKINSERT", "BULKUPDATE", "BULKDELETE", "ORDERBY", "LIMIT" };
    enabled = true;
  }

  @Override
  public void connect() throws Exception {
  }

  @Override
  public void ensureOpen() throws Exception {
  }

  @Override
  public ColumnSpec[] getColumns3(String catalog, String schema, String table, String column) throws Exception {
    TraceLog.trace("getColumns", catalog, schema, table);
    return this.columns;
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys2(String catalog, String schemaFilter, String tableFilter) throws Exception {
    return keys;
  }

  @Override
  public EntityMetadata[] getTables2(String catalog, String schema, String table, String[] types) throws Exception {
    return this.tables;
  }

  @Override
  public ResultSet2 executeQuery(ResultHandle query, ParamList parameters, int executionFlags) throws Exception {
    String sql = query.getQuery().getStatement().getText();
    TraceLog.trace("executeQuery", query.getQuery().getStatement().getText(), parameters);
    // Results are looked up by exact SQL text; unknown queries return null.
    if (cachedResults.containsKey(sql)) {
      return cachedResults.get(sql);
    }
    return null;
  }

  @Override
  public String getProviderName() {
    return "TestDataAccess";
  }

  @Override
  protected String buildConnectionString(HashMap<String, String> gdsValues) throws Exception {
    return null;
  }

  @Override
  protected JdbcDriverFactory createDriver(String driverClassName, String driverLocation, HashMap<String,String> props) throws Exception {
    return null;
  }

  @Override
  protected IdentifierQualifyingRewriter createDataTypeHandler() {
    return null;
  }

  @Override
  public QueryOptions getSettings() {
    return queryOptions;
  }

  @Override
  public IntArrayBuilder create(ResultSet2 rows, TableName table, Context2 context) throws Exception {
    // Drains every row before returning the preset schema.
    while(rows.hasNext()){}
    return schema;
  }

  @Override
  public void releaseCommand(ResultHandle command) throws Exception {
    TraceLog.trace("cancelQuery", command.getQuery().getStatement().getText());
    super.releaseCommand(command);
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws Exception {
    // This flag stores only the auto-commit setting.
    this.enabled = autoCommit;
  }

  @Override
  public boolean isAutoCommit() throws Exception {
    return this.enabled;
  }

  @Override
  public void beginTransaction() throws Exception {

  }

  @Override
  public void commitTransaction() throws Exception {

  }

  @Override
  protected String[] readCatalogAndSchema() throws Exception {
    return new String[] {null, null};
  }

  public static boolean isTestName(String key) {
    // The "test" match is case-sensitive by substring.
    return !StringUtils.isEmpty(key) && StringUtils.contains(key, "test");
  }

  private static String readMockName(SchemaAccess connection) {
    String mockName = null;
    try {
      String connectionString = connection.getProperty("connectionstring");
      ConnectionStringParser parser = new ConnectionStringParser(connectionString);
      ConnectionProperty part;
      while ((part = parser.next()) != null) {
        // The last mockname part wins, stored lowercase.
        if (StringUtils.equalsIgnoreCase("mockname", part.name)) {
          mockName = part.value.toLowerCase();
        }
      }
    } catch (Exception e) {
      // ignored exception -- assume no mock name is set
    }

    return mockName;
  }
}
