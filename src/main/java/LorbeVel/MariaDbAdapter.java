package LorbeVel;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Database adapter for MariaDB built on the shared real-database access layer; it adds merge,
 * temp-table copy, type mapping and connection-string handling.
 */
public class MariaDbAdapter extends AbstractRealDbDataAccess {
   private static final String[] urlPrefixes = {"jdbc:mariadb:"};
   
   public MariaDbAdapter(SchemaAccess connection) {
      super(connection);
   }
   
   /**
    * Returns the capabilities of the current MariaDB adapter.
    * @return An instance of the QueryOptions representing the adapter's capabilities.
    */
   @Override
   public QueryOptions getSettings() {
      // Takes the base settings and overrides only the excluded properties and query logging, so
      // any other base defaults carry through.
      capabilities = super.getSettings();
      capabilities.excludes = new String[] {"database", "server"};
      capabilities.logQueries = true;
      return capabilities;
   }

   @Override
   public Catalog[] getCatalogs2() throws Exception {
      ensureOpen();
      logDebug("Invoking getCatalogs()", 5);

      return readCatalogs(new ResultSetReader(this.connection.
            getMetaData().getCatalogs()));
   }

   @Override
   public Schema[] getSchemas2(String catalog) throws Exception {
      ensureOpen();
      logDebug(StringUtils.format("Invoking getSchemas({0})",
            new String[] {catalog}
      ), 5);

      return readSchemas(new ResultSetReader(this.connection.
            getMetaData().getSchemas(catalog, null)), catalog);
   }
   
   @Override
   public void mergeTable(Expression source, Expression target, Context2 context) throws Exception {

      // Checked before any metadata lookup, so an unsupported server fails at once without
      // touching the target table.
      if (! isVersionSupported()) {
            throw new MySqlDataException(
                  ErrorMessages3.format("The merge operation is not supported in {0} data base.", 
                        new Object[]{getProviderName()}));
      }

      // Prefix, suffix and name are all case-normalized so the column lookup and the generated SQL
      // name the same object.
      String name = normalizeCase(target.getName());
      Expression normTarget = Expression.builder(normalizeCase(target.getPrefix()),
              normalizeCase(target.getSuffix()),name).build();

      ColumnSpec[] columns = getColumns3(normTarget.getPrefix(), normTarget.getSuffix(), normTarget.getName(), null);
      List colNames = new ArrayList();
      List pkeyIndexes = new ArrayList(); 
      ColumnSpec col;
      // Merge keys are recorded by position in the column list, so the key indexes stay valid only
      // while colNames keeps this same order.
      for(int i =0, l=columns.length; i<l; i++) {
         col = columns[i];
         colNames.add(col.getColumn());
         if (Bulk.isMergeKey(col, context)) {
            pkeyIndexes.add(Integer.valueOf(i));
         }
      }
      // Copied to a primitive array for the merge SQL builder. If no column is a merge key, the
      // array is empty.
      int[] pkeyIndicesArray = new int[pkeyIndexes.size()];
      for (int i=0; i < pkeyIndicesArray.length; i++) {
        pkeyIndicesArray[i] = ((Integer)pkeyIndexes.get(i)).intValue();
      }
      String sql = driverAdapter.buildPagedQuery(getQualifiedName(normTarget), 
              getQualifiedName(source), colNames, pkeyIndicesArray);               

      // Sent as written: rebuilt from its parse, the statement would lose its ON DUPLICATE KEY clause.
      executeRequestFull(new QueryRef(new ExprParser(sql, null, QueryType.UNKNOWN), AbstractStatement.QUERY), null, 0, commandTimeout, true);

    }
    
   @Override
   public Expression createTempTable(Expression source, Expression target, boolean tryDrop, Context2 context) throws Exception {

      // Same case normalization as in mergeTable. The normalized expression is returned so callers
      // use the name that was actually created.
      String name = normalizeCase(target.getName());
      Expression normTarget = Expression.builder(normalizeCase(target.getPrefix()),
              normalizeCase(target.getSuffix()),name).build();
      
      String qualTarget = getQualifiedName(normTarget);

      // Drops any leftover table of the same name first. Without tryDrop, an existing table makes
      // the later CREATE fail.
      if (tryDrop) {
         executeRequest(new QueryRef(new ExprParser("DROP TABLE IF EXISTS " + qualTarget, null, QueryType.UNKNOWN), AbstractStatement.QUERY), null, 0);
      }

      ResultSetReader createTableStatement = null;       
      String sql = null;

      try {
         // The temp table copies the source definition from SHOW CREATE TABLE instead of building
         // one from column metadata.
         createTableStatement = executeSimpleQuery("SHOW CREATE TABLE " + getQualifiedName(source), null);
         // If no row comes back, sql stays null and the request below runs with no statement.
         if (createTableStatement.next()) {
            String origCreateStatement = createTableStatement.getString("Create Table");
            if (StringUtils.isEmpty(origCreateStatement)) {
                throw ErrorMessages3.createException(
                      getProviderName(), 
                      "Failed to create the temp table '{0}'. Error message: [{1}].",
                      new Object[]{
                      qualTarget,
                      StringUtils.formatMessage(
                           "Unable to retrieve the create table information for the original table '{0}'.", 
                           source.getPath())});
            }

            // Only the leading "CREATE TABLE name" is swapped; columns, keys and options come from
            // the source as they are.
            sql = renameCreateTable(origCreateStatement, qualTarget);
         }   
      } finally {
         // The reader is closed even when the empty-definition exception is thrown.
         if (createTableStatement != null)
            createTableStatement.close();
      }   

      // Sent as written: the server's own definition, rebuilt from its parse, would read its
      // native types (int(11), longtext) as unknown ones.
      executeRequestFull(new QueryRef(new ExprParser(sql, null, QueryType.UNKNOWN), AbstractStatement.QUERY), null, 0, commandTimeout, true);

      return normTarget;
   }  
    
   @Override
   public String getProviderName() {
      return "Maria";
   }

   @Override
   protected JdbcDriverFactory createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception {
      return JdbcDriverFactory.forUrl("org.mariadb.jdbc.Driver");
   }   
    
    @Override
    protected IdentifierQualifyingRewriter createDataTypeHandler() {
      return new IdentifierQualifyingRewriter(this, true, true);
   }
    
    @Override
    protected String readTableCatalogName(ResultSetReader columns) throws Exception {
      return columns.getString("TABLE_CATALOG");
   }    

   @Override
   protected String buildConnectionString(HashMap<String, String> properties) throws Exception {
      StringBuffer sb = new StringBuffer();
      String temp = properties.get("server");
      if ((temp != null) && (temp.length() > 0)) {
         sb.append(StringUtils.containsIgnoreCase(getProviderName(), "Maria") ? "jdbc:mariadb://" : "jdbc:mysql://").append(temp).append(":");
         temp = properties.get("port");
         if ((temp != null) && (temp.length() > 0)) {
            sb.append(temp).append("/");
            temp = properties.get("database");
            if ((temp != null) && (temp.length() > 0)) {
               // The "?" is added whether or not a database is given, so the user and
               // password text is always read as query parameters.
               sb.append(temp);
            }
            sb.append("?");
            temp = properties.get("user");
            if ((temp != null) && (temp.length() > 0)) {
               // A trailing "&" is left when no password follows.
               sb.append("user=").append(temp).append("&");
            }
            temp = properties.get("password");
            if ((temp != null) && (temp.length() > 0)) {
               sb.append("password=").append(temp);
            }
            return sb.toString();
         }
         // Checked after the server, so a missing server is reported before a missing port.
         throw new ODataException(getProviderName(), "To connect please provide a value for port.");
      }
      throw new ODataException(getProviderName(), "You must provide a server to connect.");
   }
    
    @Override
    protected String getIdentityValueSql(String column, String catalog, String schema, String table) throws Exception {
      // Wraps the column name in backticks so it can be used as the alias in the LAST_INSERT_ID
      // query against the qualified table.
      return StringUtils.format("SELECT LAST_INSERT_ID() AS `{0}` FROM {1}",
           new String[] {column, getQualifiedName(Expression.builder(catalog, schema, table).build())});
    }
    
    @Override
    public Object convertValue(Object value, int dataType, int size) throws Exception {
      // 66647 is the UUID type, stored as VARCHAR(36)
      if (dataType == 66647) 
         return value.toString();
      else 
         return super.convertValue(value, dataType, size);
   }
    
    @Override
    protected int mapDataType(int dataType) {
      // Returns BLOB unchanged instead of letting the base class map it.
      if (dataType == Types.BLOB)
         return Types.BLOB;
      else 
         return super.mapDataType(dataType);
   }
    
    // Rewrites the original CREATE TABLE statement to create the given table name instead
    private String renameCreateTable(String sql, String tempTable) throws Exception {

        // The scanner reads past the CREATE and TABLE keywords, then skips to the first
        // terminator. Its count is then the offset where the original table name ends.
        ConnectionWrapper3 scanner = new ConnectionWrapper3(sql);
       
        scanner.setPath("CREATE");
        scanner.setPath("TABLE");

        TokenParser.skipUntil(scanner, new String[] { "(" });

        // Example: "CREATE TABLE `t` (id INT)" with target x gives "CREATE TABLE x (id INT)".
        return "CREATE TABLE " + tempTable + " " + sql.substring(scanner.getCount());
    }
    
    @Override
    protected Object readColumnValue(ResultSet results, int index, int type) throws Exception {
      // The index is zero-based here, but JDBC columns start at 1, hence index+1.
      if (type == Types.LONGVARBINARY)
         return results.getBinaryStream(index+1);
      if (type == Types.LONGVARCHAR)
         return results.getString(index+1);
      else if (type == Types.TIMESTAMP) {
         Timestamp value = results.getTimestamp(index+1);
         // When storeGmtDateTime is set, the timestamp is adjusted; a null value skips the
         // adjustment.
         if (this.storeGmtDateTime) {
            return (value != null) ? adjustTimestamp(value) : null;
         }
         else {
            return value;
         }
      }
      return super.readColumnValue(results, index, type);
   }
    
    @Override
    protected Vector createDataTypeList() {
      // Order matters if lookups take the first match: VARCHAR and CHAR come before their LONGTEXT
      // fallbacks for the same JDBC type.
      Vector dataTypes = new Vector();
      TypeMapping type = new TypeMapping();
      type.typeName = "VARCHAR";
      type.dataType = Types.VARCHAR;
      type.columnSize = 255;
      type.createFormat = "VARCHAR({0})";
      type.createParams = "length";
      type.localTypeName = "VARCHAR";
      type.fixedLength = false;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "LONGTEXT";
      type.dataType = Types.VARCHAR;
      type.columnSize = Integer.MAX_VALUE;
      type.createFormat = "LONGTEXT";
      type.createParams = null;
      type.localTypeName = "VARCHAR";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "CHAR";
      type.dataType = Types.CHAR;
      type.columnSize = 255;
      type.createFormat = "CHAR({0})";
      type.createParams = "length";
      type.localTypeName = "CHAR";
      type.fixedLength = false;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "LONGTEXT";
      // altJdbcType lets this CHAR-mapped LONGTEXT also match VARCHAR.
      type.altJdbcType = Types.VARCHAR;
      type.dataType = Types.CHAR;
      type.columnSize = Integer.MAX_VALUE;
      type.createFormat = "LONGTEXT";
      type.createParams = null;
      type.localTypeName = "CHAR";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);

      type = new TypeMapping();
      type.typeName = "BIT";
      type.dataType = Types.BOOLEAN;
      type.columnSize = 5;
      type.createFormat = "BIT";
      type.createParams = null;
      type.localTypeName = "BIT";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "BINARY";
      type.dataType = Types.BINARY;
      type.columnSize = Integer.MAX_VALUE;
      type.createFormat = "BINARY({0})";
      type.createParams = "length";
      type.localTypeName = "BINARY";
      type.fixedLength = false;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "LONGBLOB";
      type.dataType = Types.VARBINARY;
      type.columnSize = Integer.MAX_VALUE;
      type.createFormat = "LONGBLOB";
      type.createParams = null;
      type.localTypeName = "VARBINARY";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);



      type = new TypeMapping();
      type.typeName = "BIGINT";
      type.dataType = Types.BIGINT;
      type.columnSize = 19;
      type.createFormat = "BIGINT";
      type.createParams = null;
      type.localTypeName = "BIGINT";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "INT";
      type.dataType = Types.INTEGER;
      type.columnSize = 10;
      type.createFormat = "INT";
      type.createParams = null;
      type.localTypeName = "INTEGER";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "SMALLINT";
      type.dataType = Types.SMALLINT;
      type.columnSize = 5;
      type.createFormat = "SMALLINT";
      type.createParams = null;
      type.localTypeName = "SMALLINT";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "FLOAT";
      type.dataType = Types.FLOAT;
      type.columnSize = 24;
      type.createFormat = "FLOAT";
      type.createParams = null;
      type.localTypeName = "FLOAT";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "DOUBLE";
      type.dataType = Types.DOUBLE;
      type.columnSize = 53;
      type.createFormat = "DOUBLE";
      type.createParams = null;
      type.localTypeName = "DOUBLE";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "DECIMAL";
      type.dataType = Types.DECIMAL;
      type.columnSize = 65;
      type.createFormat = "DECIMAL({0}, {1})";
      type.createParams = "precision, scale";
      type.localTypeName = "DECIMAL";
      type.fixedLength = true;
      type.fixedPrecision = false;
      type.maximumScale = "30";
      type.minimumScale = "0";
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "DATE";
      type.dataType = Types.DATE;
      type.columnSize = 3;
      type.createFormat = "DATE";
      type.createParams = null;
      type.localTypeName = "DATE";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "TIME";
      type.dataType = Types.TIME;
      type.columnSize = 5;
      type.createFormat = "TIME";
      type.createParams = null;
      type.localTypeName = "TIME";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);


      type = new TypeMapping();
      type.typeName = "TIMESTAMP";
      // Uses the custom type 132184; altJdbcType also lets it match standard TIMESTAMP.
      // DATETIME below has dataType TIMESTAMP.
      type.dataType = 132184;
      type.altJdbcType = Types.TIMESTAMP;
      type.columnSize = 8;
      type.createFormat = "TIMESTAMP";
      type.createParams = null;
      type.localTypeName = "TIMESTAMP";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);

      type = new TypeMapping();
      type.typeName = "VARCHAR(36)";
      // The custom UUID type is stored as VARCHAR(36). convertValue turns its values into strings.
      type.dataType = 66647;
      type.altJdbcType = Types.VARCHAR;
      type.columnSize = 36;
      type.createFormat = "VARCHAR({0})";
      type.createParams = null;
      type.localTypeName = "UUID";
      type.fixedLength = false;
      type.fixedPrecision = false;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);
      
      type = new TypeMapping();
      type.typeName = "DATETIME";
      type.dataType = Types.TIMESTAMP;
      type.columnSize = 6;
      type.createFormat = "DATETIME";
      type.createParams = null;
      type.localTypeName = "TIMESTAMP";
      type.fixedLength = true;
      type.fixedPrecision = true;
      type.maximumScale = null;
      type.minimumScale = null;
      dataTypes.add(type);

      return dataTypes;
   }
    
    @Override
    protected Hashtable readConnectionProps(String connectionUrl) throws Exception {
      // The URL prefix is removed, then the rest is read against the Server:Port/Database pattern
      // to recover connection properties.
      String definitionString = StringUtils.replacePlaceholders(
            stripPrefix(connectionUrl, urlPrefixes),
            "${Server}:${Port}/${Database}");
      return MetadataService.parseConfig(definitionString);
   }
    
    public static boolean isMariaDriver(String driverClass) {
      // An empty or null class name never counts. The "MARIA" match is treated as a substring
      // test.
      return !StringUtils.isEmpty(driverClass) && 
      (StringUtils.contains(driverClass, "MARIA") || StringUtils.contains(driverClass, "org.mariadb.jdbc.Driver"));
   }

}
