package LorbeVel;

import java.util.HashMap;

public class MariaDBDataAccess extends AbstractRealDbDataAccess {
  private BaseDialect dataAccess;

  public MariaDBDataAccess(SchemaAccess access) {
    super(access);
    // dataAccess is always null at this point in the constructor, so the dialect is always created
    // and installed.
    if (dataAccess == null) {
      JdbcDriverFactory driverFactory;
      try {
        driverFactory = JdbcDriverFactory.forUrl("cdata.jdbc.mariadb.MariaDBDriver");
      } catch (Exception ex) {
        throw new RuntimeException("[MariaDB] Creating CDATAMariaDBDataAccess is failed.", ex);
      }
      dataAccess = new BaseDialect(access, "MariaDB", driverFactory);
      setParentAccess(dataAccess);
    }
  }

  @Override
  public QueryOptions getSettings() {
    // Every settings call turns query logging and debug on, overriding the inherited values.
    capabilities = super.getSettings();
    capabilities.logQueries = true;
    capabilities.debug = true;
    return capabilities;
  }

  @Override
  public String getProviderName() {
    return "MariaDB";
  }

  @Override
  protected JdbcDriverFactory createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception {
    return JdbcDriverFactory.forUrl("cdata.jdbc.mariadb.MariaDBDriver");
  }

  @Override
  protected IdentifierQualifyingRewriter createDataTypeHandler() {
    return dataAccess.createDataTypeHandler();
  }

  @Override
  protected String buildConnectionString(HashMap<String, String> properties) throws Exception {
    throw new ODataException("MariaDB", "The CDatMariaDB could not invoked this method.");
  }

  /** True for the cdata.jdbc MariaDB driver and connection class names. */
  public static boolean isFamily(String driverClassName) {
    return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.mariadb.MariaDBConnection")
        || StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.mariadb.MariaDBDriver");
  }

  /** A connection whose URL names a MariaDB driver. */
  public static boolean isMariaDbVariant(SchemaAccess connection) {
    return connection != null && isMariaDbUrl(connection.getProperty("url"));
  }

  /**
   * Matches on a "mariadb" substring, so any URL containing it counts, with null or empty
   * returning false.
   */
  public static boolean isMariaDbUrl(String url) {
    if (StringUtils.isNullOrEmpty(url)) {
      return false;
    }
    return StringUtils.contains(url, "mariadb") || StringUtils.contains(url, "cdata.jdbc.mariadb.MariaDBDriver");
  }

}
