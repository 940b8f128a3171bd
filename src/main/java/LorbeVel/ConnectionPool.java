package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Caches one open ProtocolContext per driver name and property set, so callers passing equal
 * settings share a single connection until closeAll.
 */
public class ConnectionPool
  {
    protected SchemaAccess context;
    private Hashtable<String, ProtocolContext> connectionCache = new Hashtable<String, ProtocolContext>();

    public ConnectionPool(SchemaAccess context)
      {

        this.context = context;
      }

    /**
     * Returns the cached connection for this driver and property set, or creates, opens and caches
     * a new one. The whole lookup runs under the cache lock, so two threads with the same key
     * never both open a connection.
     */
    public ProtocolContext getConnection(String driverClassName, Hashtable connectionProperties) throws Exception
      {

        String key = buildCacheKey(driverClassName, connectionProperties);
        synchronized (connectionCache)
          {
            if (connectionCache.containsKey(key))
              {
                return connectionCache.get(key);
              }
            else
              {
                ProtocolContext conn = createConnection(driverClassName, connectionProperties);
                // Opens before caching, so if open throws, nothing is stored and the next call
                // retries with a fresh connection.
                conn.open();
                connectionCache.put(key, conn);
                return conn;
              }
          }
      }

    /**
     * Picks the context class for a driver name. The checks run in order and the first match wins,
     * so a new family must go above any broader test that would also match its name.
     */
    public ProtocolContext createConnection(String driverClassName, Hashtable connectionProperties)
      {

        String cdriver = null;
        String connString = (String) connectionProperties.get("connectionstring");
        if (StringUtils.startsWith(connString, "pooling://", true))
          {
            cdriver = driverClassName;
            int sepIdx = connString.indexOf("/", "pooling://".length());
            if (sepIdx > -1)
              {
                driverClassName = connString.substring("pooling://".length(), sepIdx);
                connString = connString.substring(sepIdx + 1);
              }
            else
              {
                driverClassName = connString.substring("pooling://".length());
              }
            // This writes into a copy, so the caller's Hashtable keeps the original connection
            // string.
            connectionProperties = (Hashtable) connectionProperties.clone();
            connectionProperties.put("connectionstring", connString);
          }
        HashtableConfiguration cfg = new HashtableConfiguration(connectionProperties, context);
        AbstractRealDbDataAccess pctx;
        if (DocumentDbContext.isFamily(driverClassName))
          {
            pctx = new DocumentDbContext(cfg);
          }
        else if (UppercaseIdentifierContext.isFamily(driverClassName))
          {
            // A value the caller set explicitly is kept; the default is only added when the key is
            // missing. The configuration is rebuilt so it includes the added entry.
            if (!connectionProperties.containsKey("storesuppercaseidentifiers"))
              {
                connectionProperties.put("storesuppercaseidentifiers", "true");
                cfg = new HashtableConfiguration(connectionProperties, context);
              }
            pctx = new UppercaseIdentifierContext(cfg, driverClassName);
          }
        else if (LdapContext.isFamily(driverClassName))
          {
            pctx = new LdapContext(cfg);
          }
        else if (BaseDialect.isFamily(driverClassName))
          {

            pctx = new BaseDialect(cfg);
          }
        else if (DynamicsCrmContext.isFamily(driverClassName))
          {
            pctx = new DynamicsCrmContext(cfg);
          }
        else if (EllipticsContext.isFamily(driverClassName))
          {
            pctx = new EllipticsContext(cfg);
          }
        else if (InfluxDbContext.isFamily(driverClassName))
          {
            pctx = new InfluxDbContext(cfg);
          }
        else if (MongoContext.isFamily(driverClassName))
          {
            pctx = new MongoContext(cfg);
          }
        else if (InformixContext.isFamily(driverClassName))
          {
            pctx = new InformixContext(cfg);
          }
        else if (MongoContext.isAlternateFamily(driverClassName))
          {
            pctx = new MongoContext(cfg, true);
          }
        else if (FirebaseContext.isFamily(driverClassName))
          {
            pctx = new FirebaseContext(cfg);
          }
        else if (CouchbaseContext.isFamily(driverClassName))
          {
            pctx = new CouchbaseContext(cfg);
          }
        else if (MonetDbContext.isFamily(driverClassName))
          {
            pctx = new MonetDbContext(cfg);
          }
        else if (NetSuiteContext.isFamily(driverClassName))
          {
            pctx = new NetSuiteContext(cfg);
          }
        else if (StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.snowflake.SnowflakeDriver"))
          {
            pctx = new ExtendedSqlDialect(cfg);
          }
        else if (SnowflakePrivateContext.isFamily(driverClassName))
          {
            pctx = new SnowflakePrivateContext(cfg);
          }
        else if (SugarContext.isFamily(driverClassName))
          {
            pctx = new SugarContext(cfg);
          }
        else if (SqlServerContext.isFamily(driverClassName))
          {
            pctx = new SqlServerContext(cfg);
          }
        else if (OracleContext.isFamily(driverClassName))
          {
            pctx = new OracleContext(cfg);
          }
        else if (SqliteContext.isFamily(driverClassName))
          {
            pctx = new SqliteContext(cfg);
          }
        else if (BaseDialect.isFamily(driverClassName))
          {
            pctx = new BaseDialect(cfg);
          }
        else if (MariaDBDataAccess.isFamily(driverClassName))
          {
            pctx = new MariaDBDataAccess(cfg);
          }
        else if (MariaDbAdapter.isMariaDriver(driverClassName))
          {
            pctx = new MariaDbAdapter(cfg);
          }
        else if (AzureSynapseContext.isFamily(driverClassName))
          {
            pctx = new AzureSynapseContext(cfg);
          }
        else if (AlloyDbDriverAdapter.isFamily(driverClassName))
          {
            pctx = new AlloyDbDriverAdapter(cfg);
          }
        else if (SingleStoreDialect.isFamily(driverClassName))
          {
            pctx = new SingleStoreDialect(cfg);
          }
        else if (DriverAdapterBase.isFamily(driverClassName))
          {
            pctx = new DriverAdapterBase(cfg);
          }
        else if (RedshiftContext.isFamily(driverClassName))
          {
            pctx = new RedshiftContext(cfg);
          }
        else if (Db2Context.isFamily(driverClassName))
          {
            pctx = new Db2Context(cfg);
          }
        else if (VerticaContext.isFamily(driverClassName))
          {
            pctx = new VerticaContext(cfg);
          }
        else if (SybaseDialect.isFamily(driverClassName))
          {
            pctx = new SybaseDialect(cfg);
          }
        else if (ApacheKafkaConnector.isFamily(driverClassName))
          {
            pctx = new ApacheKafkaConnector(cfg);
          }
        else if (Dynamics365Context.isFamily(driverClassName))
          {
            pctx = new Dynamics365Context(cfg);
          }
        else if (CdsContext.isFamily(driverClassName))
          {
            pctx = new CdsContext(cfg);
          }
        else if (GoogleBigQueryConnector.isFamily(driverClassName))
          {
            pctx = new GoogleBigQueryConnector(cfg);
          }
        else if (CouchbaseSyncDriver.isFamily(driverClassName))
          {
            pctx = new CouchbaseSyncDriver(cfg);
          }
        else if (SapHanaDriver.isFamily(driverClassName))
          {
            pctx = new SapHanaDriver(cfg);
          }
        else if (DerbyContext.isFamily(driverClassName))
          {
            pctx = new DerbyContext(cfg);
          }
        else if (As400Context.isFamily(driverClassName))
          {
            pctx = new As400Context(cfg);
          }
        else if (driverClassName.startsWith("cdata.jdbc."))
          {
            pctx = new DatabaseDialect2(cfg);
          }
        else if (CsvDataSource2.isCsvSource(driverClassName))
          {
            pctx = new CsvDataSource2(cfg, connectionProperties);
          }
        else if (TestDataAccess.isTestName(driverClassName))
          {

            pctx = TestDataAccess.forConnection(cfg);
          }
        else
          {

            pctx = new OdbcNativeFormContext(cfg);
          }

        if (cdriver != null)
          {
            pctx.setProviderOverride(cdriver);
          }
        return pctx;
      }

    static final private String[] driverClassNames = new String[]{
            "com.microsoft.sqlserver.jdbc.SQLServerConnection",
            "com.microsoft.sqlserver.jdbc.SQLServerDriver",
            "oracle.jdbc.OracleConnection",
            "oracle.jdbc.OracleDriver",
            "oracle.jdbc.OracleConnection",
            "oracle.jdbc.OracleDriver",
            "oracle.jdbc.driver.OracleConnection",
            "oracle.jdbc.driver.OracleDriver",
            "oracle.jdbc.OracleConnection",
            "oracle.jdbc.OracleDriver",
            "org.sqlite.Conn",
            "org.sqlite.JDBC",
            "cdata.jdbc.mysql.MySQLConnection",
            "cdata.jdbc.mysql.MySQLDriver",
            "cdata.jdbc.mariadb.MariaDBConnection",
            "cdata.jdbc.mariadb.MariaDBDriver",
            "cdata.jdbc.azuresynapse.AzureSynapseConnection",
            "cdata.jdbc.azuresynapse.AzureSynapseDriver",
            "cdata.jdbc.alloydb.AlloyDBConnection",
            "cdata.jdbc.alloydb.AlloyDBDriver",
            "cdata.jdbc.singlestore.SingleStoreConnection",
            "cdata.jdbc.singlestore.SingleStoreDriver",
            "cdata.jdbc.postgresql.PostgreSQLConnection",
            "cdata.jdbc.postgresql.PostgreSQLDriver",
            "cdata.jdbc.redshift.RedshiftConnection",
            "cdata.jdbc.redshift.RedshiftDriver",
            "com.ibm.db2.jcc.DB2Connection",
            "com.ibm.db2.jcc.DB2Driver",
            "cdata.jdbc.db2.DB2Connection",
            "cdata.jdbc.db2.DB2Driver",
            "com.vertica.jdbc.Driver.VerticaConnection",
            "com.vertica.jdbc.Driver",
            "sap.jdbc4.sqlanywhere.IConnection",
            "sap.jdbc4.sqlanywhere.IDriver",
            "cdata.jdbc.apachekafka.ApacheKafkaConnection",
            "cdata.jdbc.apachekafka.ApacheKafkaDriver",
            "cdata.jdbc.dynamics365.Dynamics365Connection",
            "cdata.jdbc.dynamics365.Dynamics365Driver",
            "cdata.jdbc.cds.CDSConnection",
            "cdata.jdbc.cds.CDSDriver",
            "cdata.jdbc.googlebigquery.GoogleBigQueryConnection",
            "cdata.jdbc.googlebigquery.GoogleBigQueryDriver",
            "cdata.jdbc.dynamicscrm.DynamicsCRMConnection",
            "cdata.jdbc.dynamicscrm.DynamicsCRMDriver",
            "cdata.jdbc.couchbasesync.CouchbaseSyncConnection",
            "cdata.jdbc.couchbasesync.CouchbaseSyncDriver",
            "cdata.jdbc.saphana.SAPHANAConnection",
            "cdata.jdbc.saphana.SAPHANADriver",
            "org.apache.derby.jdbc.EmbeddedConnection",
            "org.apache.derby.jdbc.EmbeddedDriver",
            "org.apache.derby.impl.jdbc.EmbedConnection",
            "org.apache.derby.jdbc.EmbeddedDriver",
            "org.mariadb.jdbc.MariaDbConnection",
            "org.mariadb.jdbc.Driver",
            "com.ibm.as400.access.AS400JDBCConnection",
            "com.ibm.as400.access.AS400JDBCDriver"

    };

    /**
     * Closes every cached connection and empties the cache. A close that throws is ignored, so one
     * failing connection does not keep the rest open or left in the cache.
     */
    public void closeAll() throws Exception
      {

        synchronized (connectionCache)
          {
            Enumeration<String> en = connectionCache.keys();
            while (en.hasMoreElements())
              {
                String key = en.nextElement();
                Connection3 con = connectionCache.get(key);
                try
                  {
                    con.close();
                  }
                catch (Exception ignored)
                  {
                  }
              }
            connectionCache.clear();
          }
      }

    /**
     * Builds a key from the driver name and every property as name='value'; pairs, sorted by name
     * so Hashtable order does not change the key. The joined text is then hashed. For driver "d"
     * and {b=2, a=1} the text is "d;a='1';b='2';".
     */
    private static String buildCacheKey(String driverString, Hashtable connectionProperties)
      {

        StringBuilder key = new StringBuilder();
        if (!StringUtils.isNullOrEmpty(driverString))
          {
            key.append(driverString);
          }
        StringBuilder propsKey = new StringBuilder();
        if (connectionProperties != null)
          {
            List props = new ArrayList();
            Enumeration<String> en = connectionProperties.keys();
            while (en.hasMoreElements())
              {
                props.add(en.nextElement());
              }
            for (String propName : StringUtils.sort((String[]) props.toArray(new String[props.size()])))
              {
                // Values are cast to String, so a property with a non-String value throws
                // ClassCastException here.
                propsKey.append(propName).append("='").append((String) connectionProperties.get(propName)).append("';");
              }
          }
        if (propsKey.length() > 0)
          {
            if (key.length() > 0)
              {
                key.append(";");
              }
            key.append(propsKey.toString());
          }
        return StringUtils.hash(key.toString());
      }
  }
