package LorbeVel;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Dialect for this provider, with no temp keyword and reconnecting enabled.
 */
public class CouchbaseSyncDriver extends DatabaseDialect2
{
  @Override
  public String getProviderName()
  {
    return "SyncCouchbase";
  }
  
  /**
   * Matches a case-insensitive prefix of the provider name or the driver class name. Null or empty
   * never matches.
   */
  public static boolean acceptsUrl(String url)
  {
    return (!StringUtils.isNullOrEmpty(url)) && ((StringUtils.startsWithIgnoreCase(url, "SyncCouchbase")) || (StringUtils.startsWithIgnoreCase(url, "cdata.jdbc.couchbasesync.CouchbaseSyncDriver")));
  }
  
  /** True for the cdata.jdbc Couchbase Sync driver and connection class names. */
  public static boolean isFamily(String driverClassName)
  {
    return StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.couchbasesync.CouchbaseSyncConnection")
        || StringUtils.equalsIgnoreCase(driverClassName, "cdata.jdbc.couchbasesync.CouchbaseSyncDriver");
  }

  public CouchbaseSyncDriver(SchemaAccess querySource)
  {
    super(querySource);
  }
  
  @Override
  public QueryOptions getSettings()
  {
    QueryOptions fc = super.getSettings();
    // Auto-reconnect is forced on, on top of the base settings.
    fc.autoReconnect = true;
    return fc;
  }
  
  @Override
  public String getTempKeyword(boolean forInternalUse)
    throws Exception
  {
    // An empty keyword means temporary tables get no extra qualifier in generated SQL.
    return "";
  }
  
  /**
   * Type list reported to callers. Only VARCHAR is declared non-nullable, with unbounded
   * precision.
   */
  @Override
  protected Vector createDataTypeList()
    throws SQLException
  {
    Vector typeInfo = new Vector();
    
    TypeMapping typeMapping = new TypeMapping();
    typeMapping.typeName = "VARCHAR";
    typeMapping.sqlType = Types.VARCHAR;
    typeMapping.precision = Integer.MAX_VALUE;
    typeMapping.createParams = "VARCHAR({0})";
    typeMapping.createParamLabel = "length";
    typeMapping.nativeType = "VARCHAR";
    typeMapping.nullable = false;
    typeMapping.searchable = true;
    typeMapping.minimumScale = null;
    typeMapping.maximumScale = null;
    typeInfo.add(typeMapping);
    
    typeMapping = new TypeMapping();
    typeMapping.typeName = "BIT";
    typeMapping.sqlType = Types.BOOLEAN;
    typeMapping.precision = 1;
    typeMapping.createParams = "BIT";
    typeMapping.createParamLabel = null;
    typeMapping.nativeType = "BIT";
    typeMapping.nullable = true;
    typeMapping.searchable = true;
    typeMapping.minimumScale = null;
    typeMapping.maximumScale = null;
    typeInfo.add(typeMapping);
    
    typeMapping = new TypeMapping();
    typeMapping.typeName = "INTEGER";
    typeMapping.sqlType = Types.INTEGER;
    typeMapping.precision = 10;
    typeMapping.createParams = "INTEGER";
    typeMapping.createParamLabel = null;
    typeMapping.nativeType = "INTEGER";
    typeMapping.nullable = true;
    typeMapping.searchable = true;
    typeMapping.minimumScale = null;
    typeMapping.maximumScale = null;
    typeInfo.add(typeMapping);
    
    typeMapping = new TypeMapping();
    typeMapping.typeName = "DATE";
    typeMapping.sqlType = Types.DATE;
    typeMapping.precision = 3;
    typeMapping.createParams = "DATE";
    typeMapping.createParamLabel = null;
    typeMapping.nativeType = "DATE";
    typeMapping.nullable = true;
    typeMapping.searchable = true;
    typeMapping.minimumScale = null;
    typeMapping.maximumScale = null;
    typeInfo.add(typeMapping);
    
    typeMapping = new TypeMapping();
    typeMapping.typeName = "TIME";
    typeMapping.sqlType = Types.TIME;
    typeMapping.precision = 5;
    typeMapping.createParams = "TIME";
    typeMapping.createParamLabel = null;
    typeMapping.nativeType = "TIME";
    typeMapping.nullable = true;
    typeMapping.searchable = true;
    typeMapping.minimumScale = null;
    typeMapping.maximumScale = null;
    typeInfo.add(typeMapping);
    
    typeMapping = new TypeMapping();
    typeMapping.typeName = "TIMESTAMP";
    // This entry reports its own sqlType, while javaType stays Types.TIMESTAMP, so values are
    // still read as timestamps.
    typeMapping.sqlType = 132184;
    typeMapping.javaType = Types.TIMESTAMP;
    typeMapping.precision = 8;
    typeMapping.createParams = "TIMESTAMP";
    typeMapping.createParamLabel = null;
    typeMapping.nativeType = "TIMESTAMP_TZ";
    typeMapping.nullable = true;
    typeMapping.searchable = true;
    typeMapping.minimumScale = null;
    typeMapping.maximumScale = null;
    typeInfo.add(typeMapping);
    
    return typeInfo;
  }
  
  /**
   * Drops the table only when a column lookup finds at least one column. Lookup errors count as
   * "no table", which makes dropping a missing table a no-op.
   */
  @Override
  public void dropTable(Expression queryTable, boolean ifNotExists)
    throws Exception
  {
    ColumnSpec[] column_definitions;

    boolean createNeeded = false;
    try
    {
      column_definitions = getColumns(queryTable.getPrefix(), queryTable.getSuffix(), queryTable.getName(), (String) null);
      if ((column_definitions != null) && (column_definitions.length > 0)) {
        createNeeded = true;
      }
    }
    catch (Exception e) {}
    if (createNeeded == true)
    {
      // The base drop is always called with false, whatever flag was passed in.
      super.dropTable(queryTable, false);
    }
  }
}
