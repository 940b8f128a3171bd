package LorbeVel;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Dialect for the Google BigQuery driver.
 */
public class GoogleBigQueryConnector extends DatabaseDialect2 {

  public GoogleBigQueryConnector( SchemaAccess config ) {
    super( config );
  }

  @Override
  public String getProviderName() {
    return "GoogleBigQuery";
  }

  /**
   * True for the cdata.jdbc Google BigQuery driver and connection class names.
   */
  public static boolean isFamily( String driverClassName ) {
    return StringUtils.equalsIgnoreCase( driverClassName, "cdata.jdbc.googlebigquery.GoogleBigQueryConnection" ) ||
      StringUtils.equalsIgnoreCase( driverClassName, "cdata.jdbc.googlebigquery.GoogleBigQueryDriver" );
  }

  /**
   * Matches either the bare product name or the driver class name, ignoring case.
   */
  public static boolean isGoogleBigQueryUrl( String url ) {
    return !StringUtils.isEmpty( url ) &&
      ( StringUtils.containsIgnoreCase( url, "googlebigquery" ) ||
        StringUtils.containsIgnoreCase( url, "cdata.jdbc.googlebigquery.GoogleBigQueryDriver" ) );
  }

  private void configureSessionFlags( Context2 session ) {
    // Temp tables and batching are both enabled for every transfer of this dialect.
    session.incrementalMode = false;
    session.useBatch = true;
  }

  public ResultFilter getPseudoColumns() {
    // Columns with these name prefixes are excluded as pseudo columns.
    String[] exclusions = new String[]{ "_PARTITION", "_TABLE_",
      "_ROW_TIMESTAMP", "__ROOT__", "_COLIDENTIFIER" };

    PrefixFilter f = new PrefixFilter();
    f.setExcludedPrefixes( exclusions );
    return f;
  }

  @Override
  public IntArrayBuilder create( ResultSet2 rs, TableName sql, Context2 settings )
                                  throws Exception {

    // Settings are copied so disabling the cache and setting the fetch size do not change the
    // caller's context.
    Context2 connectorSettings = settings.copy();
    connectorSettings.cacheEnabled = false;
    configureSessionFlags( connectorSettings );

    // default fetch size when none is set
    if ( connectorSettings.fetchSize == 0 ) {
      // A fetch size of 0 means unset and is replaced by 2; any other value is kept.
      connectorSettings.fetchSize = 2;
    }
    return super.create( rs, sql, connectorSettings );
  }

  @Override
  public Expression createTempTable( Expression tableExpr,
                                             Expression parentName,
                                             boolean force,
                                             Context2 context )
                                            throws Exception {

    // the temp table name is built from the normalised parts of the given name

    String normalisedName = normalizeCase( parentName.getName() );
    Expression tempTableName = Expression.builder(
        normalizeCase( parentName.getPrefix() ),
        normalizeCase( parentName.getSuffix() ),
        normalisedName ).build();

    String qualifiedTempTableName = getQualifiedName( tempTableName );

    // With force, an existing temp table is dropped first; a drop failure does not stop the
    // create.
    if ( force ) {
      String sql = StringUtils.format( "DROP TABLE IF EXISTS {0}", qualifiedTempTableName );
      ExprParser parser = new ExprParser( sql, null, QueryType.UNKNOWN );

      try {
        executeRequest( new QueryRef( parser, AbstractStatement.QUERY ), null, 0 );
      } catch ( Exception ex ) {
        // a failed drop is only logged
        logMessage( 2, "Unable to drop the temp table[{0}], error: {1}", qualifiedTempTableName, StringUtils.describe( ex ) );
      }
    }

    // Checked after the drop, so a missing name fails only at the create step.
    if ( tableExpr == null || StringUtils.isEmpty( tableExpr.getName() ) ||
      tempTableName == null || StringUtils.isEmpty( tempTableName.getName() ) ) {

      throw new Exception( "Lack of the original table name or temp table name." );
    }

    // the table is created through the driver's NativeQuery
    String sql = "SELECT * FROM NativeQuery('CREATE TABLE " + qualifiedTempTableName
      + " LIKE " + getQualifiedName( tableExpr ) + "')";

    executeRequest( new QueryRef( new ExprParser( sql, null, QueryType.CREATE ), AbstractStatement.QUERY ), new ParamList(), 0 );

    return tempTableName;
  }

  /**
   * Returns the fixed list of type mappings, plus UUID when the driver lists it.
   */
  @Override
  protected Vector createDataTypeList() throws SQLException {

    Vector types = new Vector();

    TypeMapping variableString = new TypeMapping();
    variableString.typeName = "VARCHAR";
    variableString.dataType = Types.VARCHAR;
    variableString.precision = Integer.MAX_VALUE;
    variableString.createParams = "VARCHAR({0})";
    variableString.createParamNames = "length";
    variableString.localTypeName = "VARCHAR";
    variableString.nullable = false;
    variableString.searchable = true;
    variableString.maxValue = null;
    variableString.minValue = null;
    types.add( variableString );

    TypeMapping fixedString = new TypeMapping();

    fixedString.typeName = "CHAR";
    fixedString.dataType = Types.CHAR;
    fixedString.precision = Integer.MAX_VALUE;
    fixedString.createParams = "CHAR({0})";
    fixedString.createParamNames = "length";
    fixedString.localTypeName = "CHAR";
    fixedString.nullable = false;
    fixedString.searchable = true;
    fixedString.maxValue = null;
    fixedString.minValue = null;
    types.add( fixedString );

    TypeMapping boolType = new TypeMapping();
    boolType.typeName = "BIT";
    boolType.dataType = Types.BOOLEAN;
    boolType.precision = 1;
    boolType.createParams = "BIT";
    boolType.createParamNames = null;
    boolType.localTypeName = "BIT";
    boolType.nullable = true;
    boolType.searchable = true;
    boolType.maxValue = null;
    boolType.minValue = null;
    types.add( boolType );

    TypeMapping binaryType = new TypeMapping();
    binaryType.typeName = "BINARY";
    binaryType.dataType = Types.BINARY;
    binaryType.precision = Integer.MAX_VALUE;
    binaryType.createParams = "BINARY({0})";
    binaryType.createParamNames = "length";
    binaryType.localTypeName = "BINARY";
    binaryType.nullable = false;
    binaryType.searchable = true;
    binaryType.maxValue = null;
    binaryType.minValue = null;
    types.add( binaryType );

    TypeMapping varbinaryType = new TypeMapping();
    varbinaryType.typeName = "VARBINARY";
    varbinaryType.dataType = Types.VARBINARY;
    varbinaryType.precision = Integer.MAX_VALUE;
    varbinaryType.createParams = "VARBINARY({0})";
    varbinaryType.createParamNames = "length";
    varbinaryType.localTypeName = "VARBINARY";
    varbinaryType.nullable = false;
    varbinaryType.searchable = true;
    varbinaryType.maxValue = null;
    varbinaryType.minValue = null;
    types.add( varbinaryType );

    TypeMapping int64Type = new TypeMapping();
    int64Type.typeName = "BIGINT";
    int64Type.dataType = Types.BIGINT;
    int64Type.precision = 19;
    int64Type.createParams = "BIGINT";
    int64Type.createParamNames = null;
    int64Type.localTypeName = "BIGINT";
    int64Type.nullable = true;
    int64Type.searchable = true;
    int64Type.maxValue = null;
    int64Type.minValue = null;
    types.add( int64Type );

    TypeMapping intType = new TypeMapping();
    intType.typeName = "INTEGER";
    intType.dataType = Types.INTEGER;
    intType.precision = 10;
    intType.createParams = "INTEGER";
    intType.createParamNames = null;
    intType.localTypeName = "INTEGER";
    intType.nullable = true;
    intType.searchable = true;
    intType.maxValue = null;
    intType.minValue = null;
    types.add( intType );

    TypeMapping smallIntType = new TypeMapping();
    smallIntType.typeName = "SMALLINT";
    smallIntType.dataType = Types.SMALLINT;
    smallIntType.precision = 5;
    smallIntType.createParams = "SMALLINT";
    smallIntType.createParamNames = null;
    smallIntType.localTypeName = "SMALLINT";
    smallIntType.nullable = true;
    smallIntType.searchable = true;
    smallIntType.maxValue = null;
    smallIntType.minValue = null;
    types.add( smallIntType );

    TypeMapping floatType = new TypeMapping();
    floatType.typeName = "FLOAT";
    floatType.dataType = Types.FLOAT;
    floatType.precision = 24;
    floatType.createParams = "FLOAT";
    floatType.createParamNames = null;
    floatType.localTypeName = "FLOAT";
    floatType.nullable = true;
    floatType.searchable = true;
    floatType.maxValue = null;
    floatType.minValue = null;
    types.add( floatType );

    TypeMapping doubleType = new TypeMapping();
    doubleType.typeName = "DOUBLE";
    doubleType.dataType = Types.DOUBLE;
    doubleType.precision = 53;
    doubleType.createParams = "DOUBLE";
    doubleType.createParamNames = null;
    doubleType.localTypeName = "DOUBLE";
    doubleType.nullable = true;
    doubleType.searchable = true;
    doubleType.maxValue = null;
    doubleType.minValue = null;
    types.add( doubleType );

    TypeMapping numericType = new TypeMapping();
    numericType.typeName = "DECIMAL";
    numericType.dataType = Types.DECIMAL;
    numericType.precision = 38;
    numericType.createParams = "DECIMAL({0},{1})";
    numericType.createParamNames = "precision, scale";
    numericType.localTypeName = "DECIMAL";
    numericType.nullable = true;
    numericType.searchable = true;
    numericType.maxScale = "38";
    numericType.minScale = "0";
    // Precision and scale limits are given as text.
    numericType.maxValue = "9";
    numericType.minValue = "0";
    types.add( numericType );

    TypeMapping dateType = new TypeMapping();
    dateType.typeName = "DATE";
    dateType.dataType = Types.DATE;
    dateType.precision = 3;
    dateType.createParams = "DATE";
    dateType.createParamNames = null;
    dateType.localTypeName = "DATE";
    dateType.nullable = true;
    dateType.searchable = true;
    dateType.maxValue = null;
    dateType.minValue = null;
    types.add( dateType );

    TypeMapping timeType = new TypeMapping();
    timeType.typeName = "TIME";
    timeType.dataType = Types.TIME;
    timeType.precision = 5;
    timeType.createParams = "TIME";
    timeType.createParamNames = null;
    timeType.localTypeName = "TIME";
    timeType.nullable = true;
    timeType.searchable = true;
    timeType.maxValue = null;
    timeType.minValue = null;
    types.add( timeType );

    TypeMapping timestampType = new TypeMapping();
    timestampType.typeName = "TIMESTAMP";
    // The timestamp type keeps TIMESTAMP as its SQL type alongside a separate data type code.
    timestampType.dataType = 132184;
    timestampType.sqlType = Types.TIMESTAMP;
    timestampType.precision = 8;
    timestampType.createParams = "TIMESTAMP";
    timestampType.createParamNames = null;
    timestampType.localTypeName = "TIMESTAMP_TZ";
    timestampType.nullable = true;
    timestampType.searchable = true;
    timestampType.maxValue = null;
    timestampType.minValue = null;
    types.add( timestampType );

    TypeMapping datetimeType = new TypeMapping();
    datetimeType.typeName = "DATETIME";
    datetimeType.dataType = Types.TIMESTAMP;
    datetimeType.precision = 8;
    datetimeType.createParams = "DATETIME";
    datetimeType.createParamNames = null;
    datetimeType.localTypeName = "TIMESTAMP";
    datetimeType.nullable = true;
    datetimeType.searchable = true;
    datetimeType.maxValue = null;
    datetimeType.minValue = null;
    types.add( datetimeType );


    // UUID is added only when the driver reports it
    ResultSet rs = null;
    try {
      DatabaseMetaData dm = connection.getMetaData();
      rs = dm.getTypeInfo();
    } catch ( Exception ex ) {
      // When metadata cannot be read, the fixed list is returned without UUID.
      return types;
    }

    List<String> availableTypes = new ArrayList<String>();

    if ( rs != null ) {
      while ( rs.next() ) {

        String typeName = rs.getString( "TYPE_NAME" );
        // Names are upper-cased so the UUID check ignores the driver's casing.
        availableTypes.add( typeName.toUpperCase() );
      }
    }

    if ( availableTypes.contains( "UUID" ) ) {
      TypeMapping guid = new TypeMapping();
      guid.typeName = "UUID";
      guid.dataType = 66647;
      guid.precision = 16;
      guid.createParams = "UUID";
      guid.createParamNames = null;
      guid.localTypeName = "UUID";
      guid.nullable = false;
      guid.searchable = false;
      guid.maxValue = null;
      guid.minValue = null;
      types.add( guid );
    }

    return types;
  }
}
