package LorbeVel;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Maps a JDBC driver class name to a factory describing that driver's SQL dialect and how it
 * loads.
 */
public abstract class JdbcDriverFactory {
   /**
    * Keys are upper-cased driver class names, so lookup in forUrl is case-insensitive.
    */
   private static final Hashtable<String, JdbcDriverFactory> DRIVER_REGISTRY = new Hashtable();
   static final DerbyDialect derbyFactory = new DerbyDialect();
   static final BigQueryFactory bigQueryFactory = new BigQueryFactory();
   static final SqlServerDialect sqlServerFactory = new SqlServerDialect();
   static final JdbcDriverFactory sqliteFactory = new QuotedStringType("org.sqlite.JDBC");
   static final MySqlDialect mysqlFactory = new MySqlDialect();
   static final MySqlDriverInfo cdataMysqlFactory = new MySqlDriverInfo();
   static final OracleDialect oracleFactory = new OracleDialect();
   /**
    * Three factories share one key below; the last put, oracleFactory3, is the one kept.
    */
   static final OracleDialect oracleFactory2 = new OracleDialect("oracle.jdbc.OracleDriver");
   static final OracleDialect oracleFactory3 = new OracleDialect("oracle.jdbc.OracleDriver");
   static final OracleDriverAdapter oracleLegacyFactory = new OracleDriverAdapter();
   static final OdbcDriverFactory odbcFactory = new OdbcDriverFactory();
   static final BaseDriver postgresFactory = new BaseDriver();
   static final JdbcDriverFactory db2Factory = new CDataDriverFactory("com.ibm.db2.jcc.DB2Driver");
   static final MariaDbDriverInfo mariadbFactory = new MariaDbDriverInfo();
   static final MariaDbDialect cdataMariadbFactory = new MariaDbDialect();
   static final OracleOciDriverInfo ociFactory = new OracleOciDriverInfo();
   static final SingleStoreUpsertDialect singleStoreFactory = new SingleStoreUpsertDialect();
   private SqlDialect dialectInfo;
   private boolean initialized;
   private String[] jdbcArgs;
   private String className;
   private String overrideClassName;

   public JdbcDriverFactory() {
      this.initialized = false;
      this.jdbcArgs = new String[0];
   }

   /**
    * Loads the driver class by name, using the given loader when there is one, then connects.
    * Empty strings are rejected before anything loads.
    */
   public Connection connect(String connectionString, ClassLoader loader, Properties properties) throws SQLException {
      if (connectionString != null && connectionString.length() > 0) {
         Driver driver = null;

         try {
            Object instance;
            if (loader == null) {
               instance = Class.forName(this.getDriverClassName()).newInstance();
               // Through Class.forName a non-Driver class leaves driver null and is reported
               // below; through a loader it fails the cast instead.
               if (instance != null && instance instanceof Driver) {
                  driver = (Driver)instance;
               }
            } else {
               instance = loader.loadClass(this.getDriverClassName()).newInstance();
               driver = (Driver)instance;
            }
         } catch (Exception e) {
            throw new ErrorMessage(Messages.format("Unable to load the appropriate driver [{0}]. Details: {1}", this.getDriverClassName(), e.getMessage()));
         }

         try {
            if (driver == null) {
               throw new ErrorMessage(Messages.format("Unable to load the appropriate driver [{0}]. Details: {1}", this.getDriverClassName(), "The driver class could not found."));
            } else {
               // TokenStoreFactory goes to the driver by reflection and is never passed on in the
               // connection properties; the finally block removes it even when setting it fails.
               if (properties.containsKey("TokenStoreFactory")) {
                  try {
                     setDriverProperty(driver, "TokenStoreFactory", properties.get("TokenStoreFactory"));
                  } catch (Throwable e) {
                     throw new SQLException(e);
                  } finally {
                     properties.remove("TokenStoreFactory");
                  }
               }

               return driver.connect(connectionString, properties);
            }
         } catch (SQLException e) {
            // keep the connection string out of the reported message
            if (null != e.getMessage() && e.getMessage().contains(connectionString)) {
               throw new SQLException(e.getMessage().replace(connectionString, "{Your Connection String}"), e.getSQLState(), e.getErrorCode(), e.getCause());
            } else {
               throw e;
            }
         }
      } else {
         throw new ErrorMessage(Messages.format("[{0}]: The connection string cannot be empty", this.getDriverClassName()));
      }
   }

   /**
    * An override name wins over className, and the default fills in className only when that is
    * empty.
    */
   public String getDriverClassName() {
      if (this.className == null || this.className.length() <= 0) {
         this.className = this.getDefaultClassName();
      }

      if (this.jdbcArgs.length > 0) {
      }

      return this.overrideClassName != null ? this.overrideClassName : this.className;
   }

   public void setClassName(String className) {
      this.className = className;
   }

   public void setOverrideClassName(String overrideClassName) {
      this.overrideClassName = overrideClassName;
   }

   /**
    * Driver class loaded when neither setClassName nor setOverrideClassName supplies one.
    */
   public abstract String getDefaultClassName();

   public void setJdbcArgs(String[] args) {
      if (args != null) {
         // Null is ignored, so jdbcArgs is never null.
         this.jdbcArgs = args;
      }

   }

   public String getQuoteFormat() {
      return "\"%s\"";
   }

   public Object convertValue(Object value, int type) throws SQLException {
      return value;
   }

   public int mapType(int type) {
      return type;
   }

   public BaseSqlTransformer getDialect() {
      return null;
   }

   public abstract boolean supportsNullableColumns();

   public abstract boolean supportsSequences();

   public abstract boolean supportsMerge();

   public boolean supportsBatch() {
      return true;
   }

   /**
    * Whether the database keeps text only up to a column's declared size, so that longer text is
    * cut or reported before it is written; a driver whose database takes text of any length says no.
    */
   public boolean limitsTextLength() {
      return true;
   }

   public boolean supportsPaging() {
      return false;
   }

   public boolean supportsSchemas() {
      return false;
   }

   /**
    * Built lazily from the overridable capability methods and cached; later overrides have no
    * effect once it exists.
    */
   public SqlDialect getDriverInfo() {
      if (this.dialectInfo == null) {
         this.dialectInfo = new SqlDialect(this.getQuoteFormat(), this.getParamMarker(), this.supportsNullableColumns(), this.supportsSequences(), this.supportsMerge(), this.supportsPaging(), this.supportsSchemas(), false);
      }

      return this.dialectInfo;
   }

   public void setDriverInfo(SqlDialect dialectInfo) {
      this.dialectInfo = dialectInfo;
   }

   public String getParamMarker() {
      return "?";
   }

   public boolean isInitialized() {
      return this.initialized;
   }

   public abstract JdbcDriverFactory createInstance();

   /**
    * Android sqlite names are loaded by reflection; registered names get a fresh instance from
    * createInstance; other cdata.jdbc. names get the generic cdata factory; anything else falls to
    * QuotedStringType.
    */
   public static JdbcDriverFactory forUrl(String driverName) throws SQLException {
      JdbcDriverFactory factory;
      if (!StringUtils.isNullOrEmpty(driverName) && StringUtils.equalsIgnoreCase(driverName, "cdata.android.sqlite")) {
         try {
            factory = (JdbcDriverFactory)Class.forName("core.SqlAndroidFactory").newInstance();
         } catch (Exception e) {
            throw new ErrorMessage(e.getMessage());
         }
      } else {
         // A null driverName passes the first check and throws here on toUpperCase.
         factory = DRIVER_REGISTRY.get(driverName.toUpperCase());
         if (factory != null) {
            factory = factory.createInstance();
         } else if (driverName.startsWith("cdata.jdbc.")) {
            factory = new CDataDriverFactory(driverName);
         } else {
            factory = new QuotedStringType(driverName);
         }
      }

      return factory;
   }

   public String renderStatement(ExprParser parser) throws Exception {
      Database database;
      // With no dialect the statement is rendered as Sqlite.
      if (this.getDialect() == null) {
         database = Database.createByName("Sqlite");
      } else {
         database = Database.createWithSettings(this.getDialect());
      }

      database.setDialect(this.getDriverInfo());
      return database.buildStatementSql(parser.parse());
   }

   public String quoteIdentifier(String name) throws Exception {
      // Oracle and Derby identifiers are upper-cased after quoting; with the default format, "x"
      // becomes "X" in quotes.
      return !(this instanceof OracleDialect) && !(this instanceof DerbyDialect) ? this.formatQuoted(name) : this.formatQuoted(name).toUpperCase();
   }

   public String buildPagedQuery(String query, String table, List<String> columns, int[] limits) throws Exception {
      return null;
   }

   public String getSchemaQuery() throws Exception {
      return null;
   }

   public String formatQuoted(String name) {
      return String.format(this.getQuoteFormat(), name);
   }

   /**
    * The static setTokenStoreFactory is invoked with a null target; getMethod throws when the
    * driver lacks that method.
    */
   public static void setDriverProperty(Driver driver, String name, Object value) throws Exception {
      if (null != value && null != driver) {
         if (StringUtils.equalsIgnoreCase(name, "TokenStoreFactory")) {
            Method method = driver.getClass().getMethod("setTokenStoreFactory", Object.class);
            if (null != method) {
               method.invoke((Object)null, value);
            }
         }

      }
   }

   static {
      DRIVER_REGISTRY.put("org.apache.derby.jdbc.EmbeddedDriver".toUpperCase(), derbyFactory);
      DRIVER_REGISTRY.put("org.apache.derby.jdbc.ClientDriver".toUpperCase(), derbyFactory);
      DRIVER_REGISTRY.put("com.google.cloud.sql.Driver".toUpperCase(), bigQueryFactory);
      DRIVER_REGISTRY.put("com.amazon.redshift.jdbc.Driver".toUpperCase(), new RedshiftDriver());
      DRIVER_REGISTRY.put("net.sourceforge.jtds.jdbc.Driver".toUpperCase(), new JtdsDriverProvider());
      DRIVER_REGISTRY.put("redshift".toUpperCase(), new RedshiftDriver());
      DRIVER_REGISTRY.put("cdata.jdbc.redshift.RedshiftDriver".toUpperCase(), new RedshiftDriver2());
      DRIVER_REGISTRY.put("com.microsoft.sqlserver.jdbc.SQLServerDriver".toUpperCase(), sqlServerFactory);
      DRIVER_REGISTRY.put("org.sqlite.JDBC".toUpperCase(), sqliteFactory);
      DRIVER_REGISTRY.put("com.mysql.jdbc.Driver".toUpperCase(), mysqlFactory);
      DRIVER_REGISTRY.put("cdata.jdbc.mysql.MySQLDriver".toUpperCase(), cdataMysqlFactory);
      DRIVER_REGISTRY.put("oracle.jdbc.OracleDriver".toUpperCase(), oracleFactory);
      DRIVER_REGISTRY.put("oracle.jdbc.OracleDriver".toUpperCase(), oracleFactory2);
      DRIVER_REGISTRY.put("oracle.jdbc.OracleDriver".toUpperCase(), oracleFactory3);
      DRIVER_REGISTRY.put("oracle.jdbc.driver.OracleDriver".toUpperCase(), oracleLegacyFactory);
      DRIVER_REGISTRY.put("sun.jdbc.odbc.JdbcOdbcDriver".toUpperCase(), odbcFactory);
      DRIVER_REGISTRY.put("org.postgresql.Driver".toUpperCase(), postgresFactory);
      DRIVER_REGISTRY.put("com.ibm.db2.jcc.DB2Driver".toUpperCase(), db2Factory);
      DRIVER_REGISTRY.put("org.mariadb.jdbc.Driver".toUpperCase(), mariadbFactory);
      DRIVER_REGISTRY.put("cdata.jdbc.postgresql.PostgreSQLDriver".toUpperCase(), new PostgreSqlDriver());
      DRIVER_REGISTRY.put("cdata.jdbc.mariadb.MariaDBDriver".toUpperCase(), cdataMariadbFactory);
      DRIVER_REGISTRY.put("cdata.jdbc.db2.DB2Driver".toUpperCase(), new Db2Driver());
      DRIVER_REGISTRY.put("cdata.jdbc.singlestore.SingleStoreDriver".toUpperCase(), new SingleStoreUpsertDialect());
      DRIVER_REGISTRY.put("cdata.jdbc.oracleoci.OracleOciDriver".toUpperCase(), new OracleOciDriverInfo());
      DRIVER_REGISTRY.put("cdata.jdbc.databricks.DatabricksDriver".toUpperCase(), new DatabricksDriverFactory());
      DRIVER_REGISTRY.put("cdata.jdbc.googlebigquery.GoogleBigQueryDriver".toUpperCase(), new GoogleBigQueryDialect());
      DRIVER_REGISTRY.put("cdata.jdbc.snowflake.SnowflakeDriver".toUpperCase(), new SnowflakeIdentifier());
      DRIVER_REGISTRY.put("cdata.jdbc.sql.SQLDriver".toUpperCase(), new SqlDriverProvider());
      DRIVER_REGISTRY.put("cdata.jdbc.alloydb.AlloyDBDriver".toUpperCase(), new AlloyDbDriver());
   }
}
