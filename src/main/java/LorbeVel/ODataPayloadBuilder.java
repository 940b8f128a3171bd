package LorbeVel;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/// <summary>
/// Provides functions for generating a OData payload.
/// </summary>
public class ODataPayloadBuilder {

  protected ConfigSession context = null;
  protected Parameters properties = null;
  protected String serviceRoot = "";
  protected boolean ignoreMissing = false;
  protected boolean useEtags = true;
  protected boolean includeReferenceColumn = false;
  protected String parentReferenceName = "ParentReference";
  protected boolean excludeControlInfo = false;
  protected Connection2 connection = null;
  protected String odataVersion = "";
  protected String contentType = "";
  protected String timezone = null;
  protected boolean includeSelect = true;
  protected boolean useJsonLight = false;
  protected boolean bindOnNavigations = false;
  protected boolean onlyBindOnNavigations = false;
  protected boolean useHttpTestFile = false;
  protected boolean supportsBinds = true;
  protected boolean useCsrfToken = false;
  protected boolean enableAtomicBatch = true;
  protected boolean enableUuid = false;

  protected ItemCollector batchContext;
  protected TextBuffer textEncoder = new TextBuffer();
  protected boolean allowEmptyKeyUpdate = false;
  private String dateTimeOffsetFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
  private String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
  private String dateFormat = "yyyy-MM-dd";
  private String timeFormat = "HH:mm:ss";
  protected boolean hasTableOps = false;
  protected boolean supportsGetOnPkFilter = true;
  protected boolean allowNavigationDisassociation = false;
  protected PrefixMode prefixMode = PrefixMode.USE_PREFIX;
  protected PayloadWriter writer;
  private boolean useLegacyBindSuffix = false;
  private static String[] wrapperPrefixes = new String[] {"d_results_", "d_", "content_properties_", "properties_"}; 
  private StringBuilder readBuffer = new StringBuilder();
  private byte[] byteBuffer = new byte[1023];

  protected PayloadWriter createWriter() {
    return new PayloadWriter(connection);
  }

  protected DeltaLinkHandler createQueryBuilder(String url, ExprParser query) throws ODataException{
    if (!writer.isEnabled()) {
      return null;
    }
    return new DeltaLinkHandler(properties, connection, query);
  }
   
  protected void initialize(ConfigSession context) throws ODataException {
    this.context = context;
    properties = context.newParameters();
    connection = (Connection2) context.getObject("connection");
    ConnectionPropertyMapper.applyProperties(context, properties, connection);
    StringUtils.registerErrorPaths(properties, ServiceConstants.PROPERTY_NAMES, ServiceConstants.PROPERTY_DEFAULTS);
    StringUtils.copySettings(context.getSettings(), properties, false);
    writer = createWriter();
    // Once set on the instance, useHttpTestFile is not turned off by the connection; the same
    // holds for the two bind flags below.
    if (!useHttpTestFile && !StringUtils.isNullOrEmpty(connection.getProperty("HTTPTestFile"))){
      useHttpTestFile = true;
    }
    
    if (!StringUtils.isNullOrEmpty(connection.getProperty("DateTimeFormat"))){
      setDateTimeFormat(connection.getProperty("DateTimeFormat"));
    }
    if (!StringUtils.isNullOrEmpty(connection.getProperty("DateFormat"))){
      setDateFormat(connection.getProperty("DateFormat"));
    } 
    if (!StringUtils.isNullOrEmpty(connection.getProperty("DateTimeOffsetFormat"))) {
      setDateTimeOffsetFormat(connection.getProperty("DateTimeOffsetFormat"));
    } 
    if (!StringUtils.isNullOrEmpty(connection.getProperty("ServerTimeZone"))) {
      setServerTimeZone(connection.getProperty("ServerTimeZone"));
    }
    if (!bindOnNavigations) {
      bindOnNavigations = connection.getBoolean("BindOnNavigations", false);
    }
    if (!onlyBindOnNavigations) {
      onlyBindOnNavigations = connection.getBoolean("OnlyBindOnNavigations", false);
    }
    
    supportsBinds = connection.getBoolean("SupportsBinds", supportsBinds);
    allowEmptyKeyUpdate = connection.getBoolean("AllowEmptyKeyUpdate", allowEmptyKeyUpdate);
    
    // The current formats are written to the properties after any overrides, so the request always
    // sees the active values.
    properties.set("datetimeoffsetformat", this.dateTimeOffsetFormat);
    properties.set("datetimeformat", this.dateTimeFormat);
    properties.set("dateformat", this.dateFormat);

    if (StringUtils.isNullOrEmpty(this.serviceRoot)) {
      this.serviceRoot = connection.getProperty("Url");
      if (this.serviceRoot != null && (this.serviceRoot.endsWith("$metadata") || this.serviceRoot.endsWith("$metadata/"))) {
        this.serviceRoot = this.serviceRoot.substring(0, this.serviceRoot.indexOf("$metadata"));
      } else if (this.serviceRoot != null && this.serviceRoot.lastIndexOf("/") != this.serviceRoot.length() - 1) {
        this.serviceRoot = this.serviceRoot + "/";
      }
      
    }
    supportsGetOnPkFilter = connection.getBoolean("SupportsGetOnPKFilter", true);
    useEtags = connection.getBoolean("useetags", useEtags);
    includeReferenceColumn = connection.getBoolean("IncludeReferenceColumn", includeReferenceColumn);
    includeSelect = !connection.getBoolean("ExcludeSelect", false);
    useCsrfToken = connection.getBoolean("UseCSRFToken", useCsrfToken);
    enableAtomicBatch = StringUtils.toBoolean(properties.get("EnableAtomicBatchOperations"), true);
    enableUuid = connection.getBoolean("EnableUUIDDataType", false);
    excludeControlInfo = connection.getBoolean("ExcludeControlInformationRootType", excludeControlInfo);
    allowNavigationDisassociation = connection.getBoolean("AllowNavigationDisassociation", allowNavigationDisassociation);
    
    ExprParser query = (ExprParser) context.getObject("query");
    
    // A token is fetched before any write so the first modifying request already carries the
    // header.
    if (useCsrfToken && query != null && query.getQueryType() != null && (
      query.getQueryType() == QueryType.UPDATE || query.getQueryType() == QueryType.INSERT || query.getQueryType() == QueryType.UPSERT || query.getQueryType() == QueryType.DELETE || query.isWriteOperation())) {
      ensureCsrfToken();
    }
    // On update, null navigation columns are sent as "@odata.bind" properties so the relation is
    // cleared, but only for single-valued navigations.
    if (query != null && query.getQueryType() == QueryType.UPDATE) {
      // process bindings on update
      ColumnArrayMetadata clMd = ConfigLoader.loadColumns(connection, connection.getCatalog(),
        getSchemaNameOrDefault(connection, properties, query.getStatement().getSchema()), query.getStatement().getName()
      );
      
      for (Column c : query.getStatement().createItems()) {
        try {
          ColumnSpec spec = clMd.getColumn(c.getName());
          String colVal = c.isNull() ? null : ConfigLoader.findColumnValue(query.getStatement().createItems(), c.getName());
          if (bindOnNavigations && (StringUtils.isNullOrEmpty(colVal) || StringUtils.equalsIgnoreCase(colVal, "null")) &&
            !StringUtils.isNullOrEmpty(spec.getAttribute("other:navproperty")) && !StringUtils.toBoolean(spec.getAttribute("other:iscollection"), false)) {
            properties.set("propertyname#", spec.getAttribute("other:navproperty") + "@odata.bind");
            properties.set("propertyvalue#", colVal == null ? "null" : colVal);
            properties.set("propertyisnull#", (colVal == null) + "");
            properties.set("propertytype#", spec.getAttribute("other:internaldatatype"));
          }
        } catch (ODataException e) {
          if (!isSupported()) {
            throw e;
          }
        }
      }
    }
  }

  public String getDateTimeFormat() {
    return dateTimeFormat;
  }

  public String getDateFormat() {
    return dateFormat;
  }

  public String getDateTimeOffsetFormat() {
    return dateTimeOffsetFormat;
  }

  public void setDateTimeOffsetFormat(String format) throws ODataException {
    this.dateTimeOffsetFormat = format;
    properties.set("datetimeoffsetformat", format);
  }

  public void setDateTimeFormat(String format) throws ODataException {
    this.dateTimeFormat = format;
    properties.set("datetimeformat", format);

  }

  public void setDateFormat(String format) throws ODataException {
    this.dateFormat = format;
    properties.set("dateformat", format);
  }

  public void setServerTimeZone(String timezone) throws ODataException {
    this.timezone = timezone;
    properties.set("convertToTimezone", timezone);
  }

  public static void appendUnique(String value, StringBuilder sb, List<String> values) {
    // A null list turns off the duplicate check, and the value is always appended.
    if (values == null || !values.contains(value)) {
      if (values != null) {
        values.add(value);
      }
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(value);
    }
  }
  
  protected void addVersionHeader(Parameters properties) throws ODataException {
    properties.set("odataversion", getODataVersion() + "");
  }

  protected String resolveContentType(EntityMetadata table, SchemaAccess tableInfo) {
    String type = null;
    if (!StringUtils.isNullOrEmpty(this.contentType)) {
      type = this.contentType;
    } else if (!StringUtils.isNullOrEmpty(tableInfo.getProperty("DataFormat")) && !StringUtils.equalsIgnoreCase(tableInfo.getProperty("DataFormat"), "AUTO")) {
      type = tableInfo.getProperty("DataFormat");
    } else {
      type = table.getAttribute("other:ContentType");
    }
    return type;
  }

  protected void addFormatHeader(Parameters properties, EntityMetadata table) throws ODataException {
    if (!StringUtils.isNullOrEmpty(contentType)) {
      properties.set("format", contentType);
    } else if (!StringUtils.isNullOrEmpty(table.getAttribute("other:ContentType"))) {
      properties.set("format", table.getAttribute("other:ContentType"));
    }
  }

  protected String getODataVersion() throws ODataException {
    return detectODataVersion(this.odataVersion, connection);
  }

  /**
   * Detect the odataversion using the specified connection.
   * 
   * @param userVersion version set on the instance.
   * @param tableInfo connection properties and metadata access.
   * @return Version read.
   */
  public static String detectODataVersion(String userVersion, SchemaAccess tableInfo) throws ODataException {
    // check connection property
    String ret = "3.0";
    // Order of precedence: the instance version, then ODataVersion unless it is AUTO, then a
    // version detected earlier, then the test file or the Url, then table metadata, and finally
    // "3.0".
    if (!StringUtils.isNullOrEmpty(userVersion)) {
      return userVersion;
    }
    String userVer = tableInfo.getProperty("ODataVersion");
    if (StringUtils.isNullOrEmpty(userVer) || userVer.toUpperCase().equals("AUTO")) {
      // if userVer is blank, or AUTO, try to detect value
      userVer = tableInfo.getProperty("_DetectedODataVersion");
      if (!StringUtils.isNullOrEmpty(userVer)) {
        return userVer;
      }
      String testFile = tableInfo.getProperty("HTTPTestFile");
      // With a test file, only the file is checked for the version; the Url and table metadata are
      // not looked at.
      if (!StringUtils.isNullOrEmpty(testFile) && StringUtils.parseBoolean(tableInfo.getProperty("_use_http_test_file_for_odata_version_detection"), true)) {
        // check HTTPTestFile for OData Version
        String detected = MetadataParser.validateUrl(testFile);
        if (!StringUtils.isNullOrEmpty(detected)) {
          return detected;
        }
        return ret;
      } else {
        // check URL for OData Version
        String url = tableInfo.getProperty("Url");
        if (!StringUtils.isNullOrEmpty(url)) {
          String detected = MetadataParser.validateUrl(url);
          if (!StringUtils.isNullOrEmpty(detected)) {
            return detected;
          }
          // else check the tables metadata
          try {
            TableList tables = new TableList();
            tables.add(tableInfo.findTables(null, null, null));
            tables.add(tableInfo.findViews(null, null, null));
            // The first table or view that declares a version decides it.
            for (int i = 0; i < tables.size(); i++) {
              String val = tables.getAttribute(i, "other:odataversion");
              if (!StringUtils.isNullOrEmpty(val)) {
                return val;
              }
            }
            return ret;
          }
          catch (Exception e) {
            ((Connection2) tableInfo).log(3, LogCategory.METADATA, "Unable to detect odata version from tables " +
                "metadata.");
            // unable to detect version, use default;
            return ret;
          }
        } else {
          // don't know how to detect OData version, using default "3.0"
          return ret;
        }
      }
    }
    return userVer;
  }

  protected String buildKeyPredicate(Hashtable<String, ColumnMetadata2> mapping,
      String tableName, double version, boolean isBatch, Parameters ctx, String opType)
      throws ODataException {
    EntityMetadata tblMD = resolveTableInfo(null, context, ctx == null ? properties
        : ctx, "", "", tableName, true);
    return buildKeyPredicateForTable(mapping, tblMD, version, isBatch, ctx, opType);
  }

  protected String buildKeyPredicateForTable(Hashtable<String, ColumnMetadata2> mapping,
      EntityMetadata table, double version, boolean isBatch, Parameters ctx, String opType)
      throws ODataException {
    StringBuilder keyPredicate = new StringBuilder();
    String tableName = table.getAttribute("other:TableHref");
    // There are two paths. With a mapping, keys come from the mapped columns. Without one, they
    // come from the stored column metadata and the ctx values.
    if (mapping != null) {

      // use mappings for key
      Enumeration<String> keys = mapping.keys();

      ArrayList<ColumnMetadata2> pks = new ArrayList<ColumnMetadata2>();
      // load pks from mappings
      boolean missingKeys = false;
      // Hashtable enumeration order is not defined, so the key order in a compound predicate
      // follows the table, not the declared key order.
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();
        ColumnMetadata2 m = mapping.get(key);
        if (m.isKey) {
          pks.add(m);
          // check for missing key values;
          if (!missingKeys && ctx != null) {
            missingKeys = StringUtils.isNullOrEmpty(ctx.get(StringUtils.coalesce(m.columnName,
                m.name)));
          }
        }
      }
      if (missingKeys) {
        // missing values with specified key values, check for a second key group with values
        ArrayList<ColumnMetadata2> altKeys = findAlternateKeyGroup(ctx, mapping);
        // If no alternate group is complete, the original primary keys are kept, and
        // validateKeyValue then skips or rejects the missing ones.
        if (altKeys.size() > 0) {
          pks = altKeys;
        }
      }
      String[] keyTmpStrings = null;
      // For a test file the pairs are sorted so the generated URL has a stable order that does not
      // depend on hash order.
      if (useHttpTestFile) {
        keyTmpStrings = new String[pks.size()];
      }
      int idx = 0;
      for (ColumnMetadata2 c: pks) {
        String key = c.columnName;
        if (StringUtils.isNullOrEmpty(key)) {
          key = c.name;
        }
        String javaType = c.dataType;

        if (StringUtils.isNullOrEmpty(javaType)) {
          javaType = getDataTypeName(c.position);
        }
        String value = "";
        if (ctx != null) {
          if (!StringUtils.isNullOrEmpty(c.columnName)) {
            value = ctx.get(c.columnName);
          }
          if (value == null) {
            value = ctx.get(c.name);              
          }
          
        } else {
          // With no ctx, opType is used as the value for each key.
          value = opType;
        }
        
        if (validateKeyValue(c.columnName, c.name, value, pks.size() > 1)) {
          String odataval = ODataFormatter.formatLiteralWithFormats(javaType, value, version, ODataFormatter.formatTypeNameOf(c, prefixMode), false, dateFormat,
              dateTimeFormat, dateTimeOffsetFormat, timezone, true);

          if (keyPredicate.length() == 0) {
            keyPredicate.append(tableName + "(");
          }

          // add key column
          if (pks.size() <= 1 && c.annotations.get("other:alternatekeygroups") == null) {
            keyPredicate.append(odataval);
          } else {
            if (useHttpTestFile) { // multi key columns
              keyTmpStrings[idx++] = StringUtils.urlEncode(key) + "=" + odataval;
            } else {
              keyPredicate.append((idx > 0 ? "," : "") + StringUtils.urlEncode(key) + "=" + 
                  odataval);
              idx++;
            }
          }    
        }
      }
      if (useHttpTestFile) {
        // only the filled entries are sorted
        Arrays.sort(keyTmpStrings, 0, idx);
        for (int i = 0; i < keyTmpStrings.length; i++) {
          if (keyTmpStrings[i] != null) {
            // The comma is chosen by array position, so a null at index 0 would leave a leading
            // comma. Filled entries always come first here.
            keyPredicate.append((i > 0 ? "," : "") + keyTmpStrings[i]);
          }
        }
      }
      
      if (keyPredicate.length() > 0) {
        keyPredicate.append(")");
      }
    } else if (ctx != null) {
      // no mapping, read the key values from the properties
      int pkCount = 0;
      ColumnSpec[] columns = ConfigLoader.loadColumns(connection, table.getCatalog(), table.getSchema(), 
        table.getName()).getColumns();
      // This pass only tells a single key from a compound one and stops as soon as a second key is
      // counted.
      for (int i = 0; i < columns.length; i++) {
        if (StringUtils.toBoolean(columns[i].getAttribute("other:internalkey"), false)) {
          pkCount++;
        }
        if (pkCount > 1) {
          break;
        }
      }
      for (int i = 0; i < columns.length; i++) {
        ColumnSpec c = columns[i];
        boolean isPk = StringUtils.toBoolean(c.getAttribute("other:internalkey"), false);
        String key = c.getAttribute("other:internalcolumnname");
        if (StringUtils.isNullOrEmpty(key)) {
          key = c.getName();
        }

        String javaType = c.getAttribute("other:internaldatatype");
        if (StringUtils.isNullOrEmpty(javaType)) {
          javaType = getDataTypeName(c.getDataType());
        }

        String value = ctx.get(key);
        if (isBatch) {
          value = ctx.get(key);
        }
        // Non-key columns are skipped. A key with no value is left out of the predicate, except
        // for string keys.
        if (isPk) {
          // a missing string key is sent as an empty value
          if (value == null && javaType.equals("Edm.String")) {
            value = "";
          }
          if (value != null) {
            String odataval = ODataFormatter.formatLiteralWithFormats(javaType, value, version,
              ODataFormatter.typeNameFromAnnotation(c, prefixMode), false, dateFormat, dateTimeFormat, 
              dateTimeOffsetFormat, timezone, true);

            if (keyPredicate.length() == 0) {
              keyPredicate.append(tableName + "("); // append the table name too
            } else {
              keyPredicate.append(",");
            }

            if (pkCount > 1) {
              // append key and value;
              keyPredicate.append(StringUtils.urlEncode(key) + "=" + odataval);
            } else {
              // append value alone;
              keyPredicate.append(odataval);
            }
          }
        }
      }
      if (keyPredicate.length() > 0) {
        keyPredicate.append(")");
      }
    }

    return keyPredicate.toString();
  }

  protected String buildLinkKey(Expression2 query, EntityMetadata table,
      double version) throws ODataException {
    // update the url using the query values, the query has been pre-parsed;
    if (query == null) {
      return "";
    }

    StringBuilder keyPredicate = new StringBuilder();
    int pkCount = 0;
    String tblName = table.getAttribute("other:TableHref");
    String parent = null;
    String type = table.getAttribute("other:TableKind");
    // Navigation sets are addressed through their parent. Without an explicit parent name, the
    // segment before the last "/" is used; for example "Orders(1)/Items" gives "Orders(1)".
    if (StringUtils.equalsIgnoreCase(type, "navigation_set") || StringUtils.equalsIgnoreCase(type, "navigation_single")) {
      if (!StringUtils.isNullOrEmpty(table.getAttribute("other:TableParentName"))) {
        parent = table.getAttribute("other:TableParentName");
      } else {
        int idx = tblName.lastIndexOf('/');
        if (idx == -1) {
          parent = tblName;
        } else {
          String tmp = tblName.substring(0, idx);
          idx = tmp.lastIndexOf('/');
          parent = tmp.substring(idx + 1);
        }
      }
    }
    ColumnSpec[] columns = ConfigLoader.loadColumns(connection, table.getCatalog(), table.getSchema(), 
      table.getName()).getColumns();
    if (!StringUtils.isNullOrEmpty(parent)) {
      tblName = resolveTableInfo(connection, context, properties, table.getCatalog(), table.getSchema(), 
        parent, true).getAttribute("other:TableHref");
    }
    for (int i = 0; i < columns.length; i++) {
      ColumnSpec c = columns[i];
      boolean isPk = StringUtils.toBoolean(c.getAttribute("other:internalkey"), false);

      // with a parent, only keys that belong to the parent entity set count
      if (isPk && !StringUtils.isNullOrEmpty(parent)) {
        isPk = !StringUtils.isNullOrEmpty(c.getAttribute("other:parententityset"));
      }
      if (isPk) {
        pkCount++;
      }
      if (pkCount > 1) {
        break;
      }
    }
    for (int i = 0; i < columns.length; i++) {
      ColumnSpec c = columns[i];
      boolean isPk = StringUtils.toBoolean(c.getAttribute("other:internalkey"), false);
      String mapping = c.getAttribute("other:internalcolumnname");
      // with a parent, only keys that belong to the parent entity set count
      if (isPk && !StringUtils.isNullOrEmpty(parent)) {
        isPk = !StringUtils.isNullOrEmpty(c.getAttribute("other:parententityset"));
      }

      if (isPk) {
        String key = c.getAttribute("other:internalcolumnname");
        if (StringUtils.isNullOrEmpty(key)) {
          key = c.getName();
        }
        String javaType = c.getAttribute("other:internaldatatype");
        if (StringUtils.isNullOrEmpty(javaType)) {
          javaType = getDataTypeName(c.getDataType());
        }

        String value = ConfigLoader.getConditionValue(query, c.getName());

        // a missing string key is sent as an empty value
        if (value == null && javaType.equals("Edm.String")) {
          value = "";
        }

        if (validateKeyValue(mapping, key, value, pkCount > 1)) {
          String odataval;
          // Date keys flagged with UpdateDateTime are reformatted with the configured date format
          // instead of the usual literal formatting.
          if (StringUtils.toBoolean(c.getAttribute("UpdateDateTime"), false) && javaType.equals("Edm.Date")) {
            odataval = DateTimeValue.parse(value, false).formatWith(this.dateFormat, false);
          } else {
            odataval = ODataFormatter.formatLiteralWithFormats(javaType, value, version,
              ODataFormatter.typeNameFromAnnotation(c, prefixMode), false, dateFormat, 
              dateTimeFormat, dateTimeOffsetFormat, timezone, true);
          }
  
          if (keyPredicate.length() == 0) {
            keyPredicate.append(tblName).append(("("));
          } else {
            keyPredicate.append(",");
          }
  
          if (pkCount > 1) {
            // append key and value;
            keyPredicate.append(StringUtils.urlEncode(key) + "=" + odataval);
          } else {
            // append value alone;
            keyPredicate.append(odataval);
          }
        }
      }
    }
    if (keyPredicate.length() > 0) {
      keyPredicate.append(")");
    }
    return keyPredicate.toString();
  }

  /// <summary>
  /// Reads the key values of a returned id uri into the output.
  /// </summary>
  /// <param name="properties">Parameters</param>
  /// <param name="context">current context.</param>
  /// <param name="uri">Uri</param>
  /// <param name="columns">Column mapping.</param>
  private void applyFunctionParameters(Parameters properties, ConfigSession context, String uri,
      ColumnArrayMetadata columns) throws ODataException {

    if (!StringUtils.isNullOrEmpty(uri) && uri.toLowerCase().startsWith("http") &&
        uri.indexOf('(') > -1) {
      // read the key values
      String[] params = ODataFormatter.splitTypeArguments(uri);

      if (params.length == 1 && params[0].indexOf('=') == -1) {
        // single value goes with the first key column
        for (int i = 0; i < columns.size(); i++) {
          if (columns.isKey(i)) {
            String dataType = columns.getAttribute(i, "other:internaldatatype");
            if (!StringUtils.isNullOrEmpty(dataType)) {
              // found data type, read input as this type
              String mapping = ODataFormatter.typeNameFromAnnotation(columns.getColumnAt(i),prefixMode);
              String value = ODataFormatter.parseLiteral(dataType, params[0], getServiceVersion(),
                mapping);
              context.setOutput(columns.getName(i), value);
              return;
            }
          }
        }
      } else {
        for (String param : params) {
          if (param.indexOf('=') > -1) {
            String key = param.substring(0, param.indexOf('='));
            String vl = param.substring(param.indexOf('=') + 1, param.length());
            ColumnSpec c = null;
            if (!columns.contains(key)) {
              // use mapping (its the internalcolumnname)
              for (int i = 0; i < columns.size(); i++) {
                String cl = columns.getAttribute(i, "other:internalcolumnname");
                if (!StringUtils.isNullOrEmpty(cl) && cl.indexOf(key) == 0) {
                  // found the key!
                  c = columns.getColumnAt(i);
                  break;
                }
              }
            } else {
              c = columns.getColumn(key);
            }

            if (c != null && !StringUtils.isNullOrEmpty(c.getAttribute("other:internaldatatype"))) {
              String dataType = c.getAttribute("other:internaldatatype");
              // found data type, read input as this type
              String mapping = ODataFormatter.typeNameFromAnnotation(c, prefixMode);
              String value = ODataFormatter.parseLiteral(dataType, vl, getServiceVersion(),
                mapping);
              context.setOutput(c.getName(), value);
            }
          }
        }
      }
    }
  } 

  protected void applyResponseMappings(Parameters response, boolean isSingleton, Hashtable<String, String> mapping,
      String tableName, int pkCount, boolean transfer, Hashtable<String, String> nextLinks, List<String> dateTimeColumns)
      throws ODataException {
    if (response.isReadOnly()) {
      context.getOutput().setReadOnly(true);
      context.getOutput().setVector(response.getVector());
      context.getOutput().setMap(response.getMap());
    }
    // strip the prefix
    String tablePrefix = !StringUtils.isNullOrEmpty(tableName) ? tableName.toLowerCase() : "";
      
    if (isSingleton && response.isReadOnly()) {
      // mapping results and copy values
      HashMap<Object, Object> mapValues = response.getMap();
      Enumeration<String> colnames = mapping.keys();
      while (colnames.hasMoreElements()) {
        String mapKey = colnames.nextElement();
        // Wrapper-prefixed values are copied to the mapped column name in a fixed order:
        // content_properties_, properties_, d_results_, value_, then the bare key. Values already
        // under the mapped name are not overwritten.
        if (mapValues.containsKey("content_properties_" + mapKey) && !mapValues.containsKey(mapping.get(mapKey))) {
          mapValues.put(mapping.get(mapKey), mapValues.get("content_properties_" + mapKey));
        } else if (mapValues.containsKey("properties_" + mapKey) && !mapValues.containsKey(mapping.get(mapKey))) {
          mapValues.put(mapping.get(mapKey), mapValues.get("properties_" + mapKey));
        } else if (mapValues.containsKey("d_results_" + mapKey) && !mapValues.containsKey(mapping.get(mapKey))) {
          mapValues.put(mapping.get(mapKey), mapValues.get("d_results_" + mapKey));
        } else if (mapValues.containsKey("value_" + mapKey) && !mapValues.containsKey(mapping.get(mapKey))) {
          mapValues.put(mapping.get(mapKey), mapValues.get("value_" + mapKey));
        } else if (mapValues.containsKey(mapKey) && !mapValues.containsKey(mapping.get(mapKey))) {
          mapValues.put(mapping.get(mapKey), mapValues.get(mapKey));
        }
      }
      String[] prefixes = new String[] { tablePrefix + "_" + "results_", tablePrefix + '_', "link_inline_feed_entry_content_properties_", "link_inline_entry_content_properties_",
        "link_inline_feed_entry_content_properties_", "link_inline_entry_content_properties_",
        "link_inline_feed_entry_properties_", "link_inline_entry_properties_",
        "link_inline_feed_entry_properties_", "link_inline_entry_properties_"};
      String[] responseHeaderNames = response.getNames();
      for (String r : responseHeaderNames) {
        if (!StringUtils.isNullOrEmpty(tableName)) {
          for (String pre : prefixes) {
            // With a table name, the first prefix that matches is stripped and the value is also
            // stored under the shorter name; the order of the prefixes decides which one wins.
            if (r.startsWith(pre)) {
              mapValues.put(r.substring(pre.length()), mapValues.get(r));
              break;
            }
          }
        } else {
          for (String pre : wrapperPrefixes) {
            if (StringUtils.startsWith(r, pre, true)) {
              String value = r.substring(pre.length());
              // Without a table name, the wrapper prefix is stripped only when the short name is
              // not already a mapped target, so mapped values are not overwritten.
              if (!mapping.containsValue(value)) {
                mapValues.put(value, mapValues.get(r));
                break;
              }
            }
          }
        }
      }
    }
    // handle date formatting.
    convertDateProperties(context.getOutput(), dateTimeColumns, tablePrefix, tableName);

    // Putting in nextlinks
    Enumeration<String> keys = nextLinks.keys();
    while (keys.hasMoreElements()) {
      String responseParam = keys.nextElement();
      context.setOutput(responseParam, nextLinks.get(responseParam));
    }

    context.flush();
  }
  
  
  private void convertDateProperties(Parameters properties, List<String> dateTimeColumns, String tablePrefix, String tableName) throws ODataException {
    // With no date columns there is nothing to convert, and prefixes may stay null below.
    if (dateTimeColumns.size() == 0) {
      return;
    }
    
    String[] prefixes = null;
    if (!StringUtils.isNullOrEmpty(tablePrefix)) {
      prefixes = new String[] {tablePrefix + "_" + "results_", tablePrefix + '_', "link_inline_feed_entry_content_properties_", "link_inline_entry_content_properties_",
        "link_inline_feed_entry_content_properties_", "link_inline_entry_content_properties_",
        "link_inline_feed_entry_properties_", "link_inline_entry_properties_",
        "link_inline_feed_entry_properties_", "link_inline_entry_properties_"};
    }
    
    for (int i = 0; i < dateTimeColumns.size(); i++) {
      String c = dateTimeColumns.get(i);
      String key = c;
      HashMap<Object, Object> cont = properties.getMap();
      // If the bare column is missing, the first prefixed variant found in the response is copied
      // to the bare name so it is converted like the others.
      if (!cont.containsKey(key)) {
        // check for table name prefix
        if (!StringUtils.isNullOrEmpty(tableName)) {
          for (String pre : prefixes) {
            if (properties.getMap().containsKey(pre + c)) {
              // the prefix has been defined;
              cont.put(c, cont.get(pre + c));
              key = c;
              break;
            }
          }
        } else {
          for (String pre : wrapperPrefixes) {
            if (properties.getMap().containsKey(pre + c)) {
              // the prefix has been defined;
              cont.put(c, cont.get(pre + c));
              key = c;
              break;
            }
          }
        }
      }
      
      if (properties.getMap().containsKey(key)) {
        String rawVal = properties.get(key);
        if (!StringUtils.isNullOrEmpty(rawVal)) {
          String newDt = toIsoDateTime(rawVal);
          properties.set(key, newDt);
        }
      } else {
        // the column is not in the response; drop it
        dateTimeColumns.remove(i);
        i--;
      }
    }
  }
  

  private String toIsoDateTime(String rawVal) throws ODataException {
    DateTimeValue db;

    // The value is read in the server time zone first. If that fails it is parsed as UTC and
    // shifted by the zone's raw offset, and daylight saving is ignored.
    try {
      // try to parse the date using the timezone
      db = DateTimeValue.parseInZone(rawVal, timezone);
    } catch (Exception ex) {
      // can't parse for timezone, so parse as UTC and shift by the
      // raw offset of the timezone.
      int tzOffset = DateTimeValue.getTimeZone(timezone).getRawOffset();
      long localMs = DateTimeValue.parseUtc(rawVal, true).toMillis();
      // A positive offset is subtracted and any other offset is added as its absolute value. For
      // example, with +3600000 ms, 12:00 UTC becomes 11:00.
      if (tzOffset > 1) {
        localMs = localMs - Math.abs(tzOffset);
      } else {
        localMs = localMs + Math.abs(tzOffset);
      }
      db = DateTimeValue.fromMillis(localMs, true);

      return db.format("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
    }

    // We got a good date time value
    return db.format("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
  } 

  protected static String buildResponseHeaderQuery(Parameters request, Parameters response)
      throws ODataException {
    StringBuilder sb = new StringBuilder();
    String hdrCollection = "responseheader:name";
    String hdrValue = "responseheader:value";
    String hdrName = "odata:header_name";
    String hdrVal = "odata:header_value";

    String url = "";
    for (int i = 0; i < response.count(hdrCollection); i++) {
      String name = response.get(hdrValue, i);
      for (int n = 0; n < request.count(hdrName); n++) {
        if (StringUtils.equalsIgnoreCase(name, request.get(hdrName, n))) {
          String val = request.get(hdrVal, n);
          // response header value is required to build urls
          if (StringUtils.isNullOrEmpty(val)) {
            // cancel the response header parsing
            return url;
          }
          sb.append(sb.length() > 0 ? "&" : "");
          sb.append(response.get(hdrCollection, i));
          sb.append("=").append(StringUtils.urlEncode(val));
        }
      }
    }
    // The header values replace the query from the first response header name onward, and the
    // separator is chosen by whether the URL already has a "?".
    if (sb.length() > 0) {
      url = request.get("fullurl");
      if (url.contains(response.get(hdrCollection, 0))) {
        url = url.substring(0, url.indexOf(response.get(hdrCollection, 0)));
      }
      if (!url.endsWith("?") && !url.endsWith("&")) {
        url = url + (url.contains("?") ? "&" : "?");
      }
      url = url + sb.toString();
    }

    return url;
  }
  
  public static String getDataTypeName(int dataType) {
    return TypeMapper2.toEdmTypeName(dataType);
  }
  
  public static String getTypeName(int dataType) {
    return TypeMapper2.toSqlTypeName(dataType);
  }
  
  private AbstractEdmTypeInfo createBodyFormat(double oDataVersion) throws ODataException {
    AbstractEdmTypeInfo typeInfo = (AbstractEdmTypeInfo) context.getObject("odatabodyformat");
    if (typeInfo == null) {
      // With no body format set on the context, versions up to 3.0 use JSON and later ones use
      // Atom.
      if (oDataVersion <= 3.0) {
        typeInfo = new JsonFormat();
      } else {
        typeInfo = new AtomFormat();
      }
      typeInfo.setDefault(true);
    }
    if (StringUtils.isNullOrEmpty(typeInfo.getDateFormat())) {
      typeInfo.setFormats(dateFormat, dateTimeFormat, timeFormat, 
        dateTimeOffsetFormat, timezone);
    }
    return typeInfo;
  }

  protected String buildJsonBody(Hashtable<String, ColumnMetadata2> mapping,
      double version, String ns, String tblName, String linkRows, String tab, 
      String pk) throws ODataException {
    return buildJsonBody(mapping, version, ns, tblName, linkRows, tab, pk, false);
  }
  
  protected String buildJsonBody(Hashtable<String, ColumnMetadata2> mapping, double version,
      String ns, String tblName, String linkRows, String tab, String odataId, boolean reconstructData) 
      throws ODataException {
    // filter properties from mapping
    Vector<ColumnMetadata2> columns = getSelectableProperties(mapping, reconstructData);
    return ODataFormatter.buildEntryJsonWithOptions(linkRows, buildRelationLinks(columns, "json", "  ", odataId),
      tab, ns, tblName, mapping, version, createBodyFormat(version), 
        excludeControlInfo, odataId, reconstructData);
  }

  protected String buildAtomBody(Hashtable<String, ColumnMetadata2> mapping,
      double version, String ns, String tblName, String linkRows, String tab,
      String pk) throws ODataException {

    return buildAtomBody(mapping, version, ns, tblName, linkRows, tab, pk, false);
  }
  
  protected String buildAtomBody(Hashtable<String, ColumnMetadata2> mapping, double version,
      String ns, String tblName, String linkRows, String tab, String pk, boolean reconstructData)
          throws ODataException {
    // filter properties from mapping
    Vector<ColumnMetadata2> columns = getSelectableProperties(mapping);
    return ODataFormatter.buildEntryXmlWithOptions(linkRows, buildRelationLinks(columns, "application/atom+xml", "  ", pk),
      tab, ns, tblName, mapping, version, createBodyFormat(version), pk, 
        reconstructData);
  }

  protected Vector<ColumnMetadata2> getSelectableProperties(Hashtable<String, ColumnMetadata2> mapping) {
    return getSelectableProperties(mapping, false);
  }
  
 protected Vector<ColumnMetadata2> getSelectableProperties(Hashtable<String, ColumnMetadata2> mapping, boolean ignoreComputedColumns) {
    Enumeration<String> keys = mapping.keys();
    Vector<ColumnMetadata2> cols = new Vector<ColumnMetadata2>();
    // In this mode the names are sorted so the output order is stable, and only navigation columns
    // that have a value are selected.
    if (ignoreComputedColumns) {
      String[] keyNames = new String[mapping.size()];
      int k = 0;
      while (keys.hasMoreElements()) {
        keyNames[k++] = keys.nextElement();
      }
      
      keyNames = StringUtils.sort(keyNames);
      for (int i = 0; i < keyNames.length; i++) {
        String key = keyNames[i];
        ColumnMetadata2 v = mapping.get(key);
        if (v.isNavigation || !StringUtils.isNullOrEmpty(v.navigationEntitySet)) {
          // include filter, navigation keys, and link properties
          if (!StringUtils.isNullOrEmpty(v.comment)) {
            cols.add(v);
            if (v.isNavigation) {
              // Navigation keys, and with OnlyBindOnNavigations any link column, are removed from
              // the mapping so they are written as links and not also as plain properties.
              mapping.remove(key);
            } else if (onlyBindOnNavigations) {
              mapping.remove(key);
            }
          }
        }
        if (key.equalsIgnoreCase(this.parentReferenceName) && this.includeReferenceColumn) {
          // always add / but remove from mapping
          cols.add(v);
          mapping.remove(key);
        } 
      } // end of for loop
    } else {
      while (keys.hasMoreElements()) {
        String c = keys.nextElement();
        ColumnMetadata2 v = mapping.get(c);
        if (v.isNavigation || !StringUtils.isNullOrEmpty(v.navigationEntitySet)) {
          // With disassociation on, a null value is also selected so the relation can be cleared;
          // an empty string still is not.
          if (!StringUtils.isNullOrEmpty(v.comment)
              || (allowNavigationDisassociation && (v.comment == null || v.comment.length() > 0))) {
            cols.add(v);
            if (v.isNavigation) {
              mapping.remove(c);
            } else if (onlyBindOnNavigations) {
              mapping.remove(c);
            }
          }
        }
        // The parent reference column is always moved to the link list when the reference column
        // is on.
        if (c.equalsIgnoreCase(this.parentReferenceName) && this.includeReferenceColumn) {
          // always add / but remove from mapping
          cols.add(v);
          mapping.remove(c);
        }
      }
    }
    return cols;
  }

  protected Vector<ColumnMetadata2> getRelatedProperties(ColumnArrayMetadata columns, ExprParser query)
      throws ODataException {
    Vector<ColumnMetadata2> vals = new Vector<ColumnMetadata2>();
    for (Column c : query.getStatement().createItems()) {
      if (columns.contains(c.getName())) {
        ColumnSpec spec = columns.getColumn(c.getName());
        // Only navigation columns become relation links. Empty values are skipped unless
        // disassociation is allowed, in which case they clear the link.
        if (!StringUtils.toBoolean(spec.getAttribute("other:isnavigation"), false) && StringUtils.isNullOrEmpty(spec.getAttribute("other:navigationentityset"))) {
          // skip non-navigation columns
          continue;
        }
        String val = c.isNull() ? null : c.getExpression().getValue().asString("");
        if (StringUtils.isNullOrEmpty(val) && !allowNavigationDisassociation) {
          continue;
        }
        ColumnMetadata2 m = new ColumnMetadata2(spec);
        m.navigationProperty = spec.getAttribute("other:navproperty");
        m.comment = val;
        vals.add(m);
      }
    }
    return vals;
  }

  protected String buildRelationLinks(Vector<ColumnMetadata2> mapping, String linkType, String tab, String ns)
      throws ODataException {

    StringBuilder sb = new StringBuilder();
    Hashtable<String, NavigationGroup> navKeyGroups = new Hashtable<String, NavigationGroup>();
    ColumnMetadata2 reference = null;
    // The parent reference column is taken out of the list so it is not written as a link; its
    // value is used only to filter nested rows.
    if (includeReferenceColumn) {
      for (int i = 0; i < mapping.size(); i++) {
        if (StringUtils.equalsIgnoreCase(mapping.elementAt(i).name, this.parentReferenceName)) {
          reference = mapping.elementAt(i);
          mapping.removeElementAt(i);
          break;
        }
      }
    }
    for (int i = 0; i < mapping.size(); i++) {
      ColumnMetadata2 m = mapping.elementAt(i);
      // execute nested query
      Parameters[] plist = {null};
      // Values that look like a temp table name or start with "<", "[" or "{" are resolved as
      // nested data to write inline. Plain values become binds or key lookups.
      if (m.comment != null
          && (m.comment.toLowerCase().indexOf("#temp") > 0 || m.comment.indexOf('<') == 0 || m.comment
              .indexOf('[') == 0 || m.comment.indexOf('{') == 0)) {
        try {
          plist = TableResolver.resolveTable(this.connection.getResultCache(), m.comment,
            m.name, m.columnName, true, true);
        } catch (Exception e) {
          throw ErrorFactory2.wrap((Throwable) e);
        }
      } else if (!StringUtils.isNullOrEmpty(m.comment)
          || (allowNavigationDisassociation && (m.comment == null || m.comment.length() > 0))) {
        // Without bind support, the value is set as the first key column of the related table (or
        // of the entity set when no table is set), so it can be written as an inline entity.
        if (supportsBinds) {
          groupRelationKeys(m, navKeyGroups);
        } else {
          String table = m.navigationRefTable;
          // if the table is blank, use the entity set
          if (StringUtils.isNullOrEmpty(table)) {
            table = m.navigationEntitySet;
          }
          if (!StringUtils.isNullOrEmpty(table)) {
            ColumnArrayMetadata cls = ConfigLoader.loadColumns(this.connection,
              table);
            for (int a = 0; a < cls.size(); a++) {
              if (cls.isKey(a)) {
                plist[0] = context.newParameters();
                // column is key, copy
                plist[0].set(cls.getName(a), m.comment);
                break;
              }
            }
          }
        }
      }

      // With a parent reference column, only nested rows whose reference matches the parent's
      // value are kept for this link.
      if (reference != null) {
        // check for reference
        ArrayList<Parameters> newList = new ArrayList<Parameters>();
        for (int a = 0; a < plist.length; a++) {
          if (StringUtils.equalsIgnoreCase(plist[a].get(this.parentReferenceName), reference.comment)) {
            newList.add(plist[a]);
          }
        }
        plist = new Parameters[newList.size()];
        for (int a = 0; a < newList.size(); a++) {
          plist[a] = newList.get(a);
        }
      }
      // Nothing is written when there are no rows to write. Values grouped for binding are written
      // after the loop by appendRelations.
      if (plist.length > 0 && plist[0] != null) {
        appendEntityParts(m, linkType, plist, tab, ns, sb);
      }
    }
    appendRelations(sb, navKeyGroups, linkType, tab, ns);
    return sb.toString();
  }

  private void groupRelationKeys(ColumnMetadata2 column,
      Hashtable<String, NavigationGroup> navgroups) throws ODataException {

    String[] colNames = StringUtils.split(column.navigationEntitySet, true, ',');
    String[] propertRefs = StringUtils.split(column.navigationProperty, true, ',');
    String[] nullables = StringUtils.isNullOrEmpty(column.navigationIsCollection) ? new String[] {"false"}
        : StringUtils.split(column.navigationIsCollection, true, ',');
    // When the column has navigation property references, it is grouped for binding only if
    // BindOnNavigations is on; otherwise it is left out of the bind groups.
    if (propertRefs != null && !this.bindOnNavigations) {
      return;
    }
    // no property references, fall back to the key column
    if (propertRefs == null) {
      propertRefs = new String[] {column.columnName};
    }

    // find parent entity set and build complete link
    if (colNames.length > 0 && column.isNavigation && !StringUtils.isNullOrEmpty(column.navigationRefTable)) {
      ColumnSpec[] cls = ConfigLoader.loadColumns(this.connection, column.navigationRefTable).getColumns();
      for (ColumnSpec c : cls) {
        if (c.isKey()) {
          ColumnMetadata2 m = new ColumnMetadata2(c);
          m.comment = column.comment;
          column = m;
          break;
        }
      }
    }

    // The loop stops at the shortest of the three lists. With no collection flags there is a
    // single "false", so only the first entity set gets a group.
    for (int i = 0; i < colNames.length && i < propertRefs.length && i < nullables.length; i++) {
      // Columns that share a navigation property build up one group, so the keys of a compound
      // relation end up in a single bind.
      if (navgroups.containsKey(propertRefs[i])) {
        NavigationGroup g = navgroups.get(propertRefs[i]);
        g.items.add(column);
      } else {
        NavigationGroup g;
        g = new NavigationGroup(colNames[i], propertRefs[i], 
          StringUtils.toBoolean(nullables[i], false));
        g.items.add(column);
        navgroups.put(propertRefs[i], g);
      }
    }
  }

  /**
   * Collects the key columns that bind to one navigation property: the entity set name, the
   * property name and whether it is a collection.
   */
  class NavigationGroup {
    public String name = "";
    public String keyName = "";
    public boolean nullable = false;
    public ArrayList<ColumnMetadata2> items = new ArrayList<ColumnMetadata2>();

    public NavigationGroup(String name, String keyName, boolean nullable) {
      this.name = name;
      this.keyName = keyName;
      this.nullable = nullable;
    }
  }
  
  private void appendRelations(StringBuilder sb, Hashtable<String, NavigationGroup> navgroups,
      String linkType, String tab, String ns) throws ODataException {
    Enumeration<String> groups = navgroups.keys();

    while (groups.hasMoreElements()) {
      String group = groups.nextElement();
      NavigationGroup navgroup = navgroups.get(group);

      Parameters[] allbinds = buildBindReferences(navgroup.name, navgroup.items, getServiceVersion());
      String linkRow = buildEntityPart(navgroup.name, context, allbinds, navgroup.keyName,
        navgroup.nullable, linkType, tab, ns);

      // In JSON the relations are separated by commas; in Atom each ends with a line break.
      if (sb.length() > 0 && linkType.toLowerCase().contains("json")) {
        sb.append(",\r\n");
      }
      sb.append(linkRow + (linkType.toLowerCase().contains("xml") ? "\r\n" : ""));
    }
  }

  /// <summary>
  /// Creates a bind statement.
  /// </summary>
  /// <param name="name">Name of the colum that the bind applies too.</param>
  /// <param name="plist">Parameters.</param>
  /// <param name="version">Current service version.</param>
  /// <returns>array of key values for each bind.</returns>
  protected Parameters[] buildBindReferences(String name, ArrayList<ColumnMetadata2> plist,
      double version) throws ODataException {
    return buildBindReference("", name, plist, version);
  }

  protected Parameters[] buildBindReference(String tblName, String name, ArrayList<ColumnMetadata2> plist,
      double version) throws ODataException {
    // flatten to a single return value
    if (!StringUtils.isNullOrEmpty(name)) {

      int pos = 0;
      StringBuilder rel = new StringBuilder();
      Parameters[] retVal = new Parameters[1];
      retVal[0] = context.newParameters();
      boolean firstReference = true;
      for (ColumnMetadata2 m : plist) {

        // With disassociation on, a null key clears the relation. Only a single-key relation can
        // be cleared this way; a null part of a compound key throws.
        if (allowNavigationDisassociation && (m.comment == null || StringUtils.equalsIgnoreCase(m.comment, "null"))) {
          if (plist.size() > 1) {
            throw Messages.sqlError("Updating relations with multiple keys is not supported when one of the keys is set to null!");
          } else {
            rel.append("null");
          }
          continue;
        }

        if (StringUtils.isNullOrEmpty(m.comment) || StringUtils.equalsIgnoreCase(m.comment, "null")) {
          continue;
        }

        // A value that starts with "/" is already a path, so no "name(" prefix and no closing ")"
        // are added around it.
        if (!m.comment.startsWith("/")) {
          if (firstReference) {
            rel.append(tblName + "/" + StringUtils.urlEncode(name) + "(");
          }
        }
        rel.append(!firstReference ? "," : "");
        // A compound key is written as name=value pairs and a single key as the bare literal. For
        // example, keys A=1 and B='x' give "/Set(A=1,B='x')" when tblName is empty.
        rel.append((plist.size() > 1 ? StringUtils.urlEncode(m.columnName) + "=" : "")
            + ODataFormatter.formatLiteral(m.dataType, m.comment, version, "", false));
        
        firstReference = false;
        pos++;
        // The closing parenthesis is added only when pos reaches the list size, so it is skipped
        // when a blank or "null" value was passed over.
        if (!m.comment.startsWith("/") && pos == plist.size()) {
          rel.append(")");
        }
      }

      // All keys are flattened into one Parameters entry, so the caller always gets an array of
      // length one.
      retVal[0].set("odata_bind", rel.toString());
      return retVal;
    }

    // An empty navigation name cannot be turned into a bind path, so it fails here and does not
    // send a broken reference.
    throw Messages.dataSourceError("Unable to build a bind reference to the related entity. ");
  }

  protected void mapReturnedKeys(Hashtable<String, ColumnMetadata2> pks, Cursor2 outputResults,
      Hashtable<String, ColumnMetadata2> columns, KeyMap mapping) throws ODataException {
    for (int i = 0; i < mapping.keys.length; i++) {
      String vl;
      vl = outputResults.getString(mapping.indexes[i]);
      
      if (StringUtils.equalsIgnoreCase(mapping.names[i], this.parentReferenceName) && this.includeReferenceColumn) {
        // add to map
        ColumnMetadata2 def = new ColumnMetadata2();
        def.name = this.parentReferenceName;
        def.comment = vl;
        pks.put(mapping.names[i], def);
      }

      // add if available
      if (columns.containsKey(mapping.names[i])) {
        ColumnMetadata2 m = columns.get(mapping.names[i]);
        ColumnMetadata2 cp = new ColumnMetadata2();
        m.copyTo(cp);
        // copy the data for later use
        cp.comment = vl;
        // divide up entity complex types
        String key = cp.dataType;
        String val = cp.columnName;

        // A required column flagged as not truly nullable must have a value returned, otherwise
        // the whole write fails.
        if (m.isRequired && !StringUtils.toBoolean(m.annotations.get("other:truenullable"), true)
            && StringUtils.isNullOrEmpty(cp.comment)) {
          throw Messages.toError(Messages.sqlMessageBuilder(
            "The column '{0}' can not be null or empty for the '{1}' operation!",
            m.name, "UPDATE/INSERT").addDetail("exception.required_columns",
            m.name).build());
        }
        // Simple columns are stored under their internal name. Complex types carrying an "Edm."
        // suffix are split into a parent entry whose nested table holds the property.
        if (key.startsWith("Edm.")) {
          pks.put(cp.columnName, cp);
        } else if (key.indexOf("Edm.") != 0 && val.indexOf(".") > 0) {
          // The text before "Edm." minus one character is the complex type name; for example
          // "NS.Address.Edm.String" gives "NS.Address" and "Edm.String".
          String tmp = key.substring(0, key.indexOf("Edm.") - 1);
          cp.dataType = key.substring(key.indexOf("Edm."));
          ColumnMetadata2 def = new ColumnMetadata2();
          def.navigationTargets = new Hashtable<String, ColumnMetadata2>();
          def.columnName = cp.columnName;
          // The internal name has the form parent.property. If it starts with the type name, that
          // name is removed first so the split lands on the right dot.
          if (val.startsWith(tmp)) {
            // strip the type prefix before splitting the complex key
            val = val.substring(tmp.length());
            cp.columnName = val.substring(val.indexOf(".") + 1);
            def.columnName = val.substring(0, val.indexOf("."));
          } else {
            cp.columnName = val.substring(val.indexOf(".") + 1);
            def.columnName = val.substring(0, val.indexOf("."));
          }

          // Later properties of the same complex parent are added to the parent that already
          // exists, so one entry holds all of them.
          if (pks.containsKey(def.columnName)) {
            pks.get(def.columnName).navigationTargets.put(cp.columnName, cp);
          } else {
            def.dataType = key.substring(0, key.indexOf("Edm.") - 1);
            def.navigationTargets.put(cp.columnName, cp);
            pks.put(def.columnName, def);
          }
        } else if (key.indexOf("Edm.") > 0) {
          cp.columnName = val;
          cp.dataType = key.substring(0, key.indexOf(".Edm."));
          pks.put(cp.columnName, cp);
        } else {
          pks.put(cp.columnName, cp);
        }
      }
    }
  }

  protected void mapKeyColumns(Hashtable<String, ColumnMetadata2> pks, Parameters properties,
      Hashtable<String, ColumnMetadata2> columns, String[] keys) throws ODataException {
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      String value;
      value = properties.get(key, 0);
      // Placeholder values become null before they are copied into the column map.
      value = TableResolver.nullIfPlaceholder(value);
      // add if available
      if (columns.containsKey(key.toLowerCase())) {
        ColumnMetadata2 m = columns.get(key.toLowerCase());
        ColumnMetadata2 cp = new ColumnMetadata2();
        m.copyTo(cp);
        // copy the data for later use
        cp.comment = value;
        // divide up entity complex types
        String k = cp.dataType;
        String v = cp.columnName;
        if (key.startsWith("Edm.")) {
          pks.put(cp.columnName, cp);
        } else if (k.indexOf("Edm.") != 0 && v.indexOf(".") > 0) {
          // Unlike mapReturnedKeys, the type prefix here keeps the trailing dot, so the startsWith
          // strip also removes it.
          String tmp = k.substring(0, k.indexOf("Edm."));
          ColumnMetadata2 def = new ColumnMetadata2();
          def.navigationTargets = new Hashtable<String, ColumnMetadata2>();
          def.columnName = cp.columnName;
          if (v.startsWith(tmp)) {
            // strip the type prefix before splitting the complex key
            v = v.substring(tmp.length());
            cp.columnName = v.substring(v.indexOf(".") + 1);
            def.columnName = v.substring(0, v.indexOf("."));
          } else {
            cp.columnName = v.substring(v.indexOf(".") + 1);
            def.columnName = v.substring(0, v.indexOf("."));
          }

          if (pks.containsKey(def.columnName)) {
            pks.get(def.columnName).navigationTargets.put(cp.columnName, cp);
          } else {
            def.dataType = k.substring(0, k.indexOf("Edm.") - 1);
            def.navigationTargets.put(cp.columnName, cp);
            pks.put(def.columnName, def);
          }
        } else if (k.indexOf("Edm.") > 0) {
          cp.columnName = v;
          cp.dataType = k.substring(0, k.indexOf(".Edm."));
          pks.put(cp.columnName, cp);
        } else {
          pks.put(cp.columnName, cp);
        }
      }
    }
  }

  protected void loadEntityMetadata(String navKeyColumn, ConfigSession context,
      Hashtable<String, ColumnMetadata2> columns, Hashtable<String, String> prefixes, StringPair keys) throws ODataException {
    EntityMetadata table =
      resolveTableInfo(this.connection, this.context, properties, "", "", navKeyColumn, true);
    ColumnSpec[] cls = ConfigLoader.loadColumns(this.connection, table.getCatalog(), table.getSchema(), navKeyColumn).getColumns();
    // preload alias
    keys.key = StringUtils.coalesce(table.getAttribute("other:schemanamespace"), cls[0].getAttribute("other:schemanamespace"));
    keys.value = StringUtils.coalesce(table.getAttribute("other:entityname"), cls[0].getAttribute("other:entityname"));
    for (ColumnSpec c : cls) {
      ColumnMetadata2 def = new ColumnMetadata2(c);

      // skip blank columns
      if (def.columnName == null || def.columnName.startsWith("CData.")) {
        continue;
      }
      if (def.isKey) {
        prefixes.put(def.columnName, def.name);
      }

      columns.put(def.name.toLowerCase(), def);
    }
  }

  protected void appendEntityParts(ColumnMetadata2 column, String linkType, Parameters[] plist,
      String tab, String ns, StringBuilder sb) throws ODataException {
    String[] keyNames = StringUtils.split(column.navigationEntitySet, true, ',');
    String[] names = StringUtils.split(column.navigationRefTable, true, ',');
    String[] pks = StringUtils.split(column.navigationProperty, true, ',');
    if (pks == null && column.isNavigation) {
      // without property references, fall back to the key column
      pks = new String[] {column.columnName};
    }
    String[] nulls = !StringUtils.isNullOrEmpty(column.navigationIsCollection)
        ? StringUtils.split(column.navigationIsCollection, true, ',') : new String[] {"false"};

    // Entity sets, related tables, property names and collection flags are matched by index. With
    // no flags only one "false" exists, so a second entity set would go past the end.
    for (int i = 0; i < keyNames.length; i++) {
      String linkRow = buildEntityPart(names[i], context, plist, pks[i],
        StringUtils.toBoolean(nulls[i], false), linkType, tab, ns);

      if (sb.length() > 0 && linkType.toLowerCase().contains("json")) {
        sb.append(",\r\n");
      }
      sb.append(linkRow + (linkType.toLowerCase().contains("xml") ? "\r\n" : ""));
    }
  }

  private String buildEntityPart(String name, ConfigSession context, Parameters[] plist,
      String propertyName, boolean isCollection, String linkType, String tab, String ns)
      throws ODataException {
    double serviceVersion = getServiceVersion();
    StringBuilder linkrow = new StringBuilder();
    StringPair keys = new StringPair();
    Hashtable<String, ColumnMetadata2> columnMapping = new Hashtable<String, ColumnMetadata2>();
    Hashtable<String, String> prefixMapping = new Hashtable<String, String>();
    boolean metadataLoaded = false;
    Vector<String> bindRefs = new Vector<String>();
    // OData metadata namespace
    String odNs = "http://docs.oasis-open.org/odata/ns";
    // Services below version 4 use the older data services namespace for the rel attribute of Atom
    // links.
    if (serviceVersion < 4) {
      odNs = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    }

    for (int i = 0; i < plist.length; i++) {
      // A ready "odata_bind" value from buildBindReference is used as is. Otherwise a row that
      // holds only its keys becomes a key predicate bind, and any other row is written inline as a
      // nested entity.
      if (this.supportsBinds && !StringUtils.isNullOrEmpty(plist[i].get("odata_bind", 0))) {
        String val = plist[i].get("odata_bind", 0);
        if (allowNavigationDisassociation && StringUtils.equalsIgnoreCase(val, "null")) {
          bindRefs.add(null);
        } else {
          bindRefs.add(plist[i].get("odata_bind", 0));
        }
      } else if (this.supportsBinds && isBindable(name, plist[i])) {
        String id = buildKeyPredicate(null, name, getServiceVersion(), false, plist[i], "");
        bindRefs.add(id);
      } else {
        // read mapping once
        if (!metadataLoaded) {
          loadEntityMetadata(name, context, columnMapping, prefixMapping, keys);
        }
        metadataLoaded = true;
        String[] headers = plist[i].getNames();
        String row =
            buildLinkPart(plist[i], linkType, serviceVersion, keys, columnMapping,
              prefixMapping, headers, "", (linkType.equals("application/atom+xml") ? tab
                  + "      " : tab + "  "));

        if (linkrow.length() > 0 && !StringUtils.isNullOrEmpty(row)) {
          if (linkType.toLowerCase().contains("json")) {
            linkrow.append(",\r\n");
          } else {
            linkrow.append("\r\n");
          }
        }
        linkrow.append(row);
      }
    }
    boolean hasInlineRows = false;
    if (!StringUtils.isNullOrEmpty(linkrow.toString())) {
      hasInlineRows = true;
      // The wrapper goes on only after all rows are built, so it is added once around the whole
      // set and only when at least one inline row exists.
      if (linkType.equals("application/atom+xml")) {
        linkrow.insert(0, tab + "<link rel=\"" + odNs + "/related/" + propertyName
            + "\" type=\"application/atom+xml;type=" + (isCollection ? "feed" : "entry") + "\" title=\""
            + propertyName + "\">\r\n" + tab + "  <m:inline>\r\n" + tab
            + "    <feed>\r\n");
        linkrow.append("\r\n" + tab + "    </feed>\r\n" + tab + "  </m:inline>\r\n"
            + tab + "</link>");
      } else {
        // For a collection the inline rows are opened with "[" here and closed after the loop; for
        // a single entry the property name is followed straight by the one inline object.
        linkrow.insert(0, tab + "\"" + propertyName + "\": " + (isCollection ? "[" : "") + "\r\n");
        linkrow.append("" + (isCollection ? "\r\n" + tab + "]" : ""));
      }
    }

    for (int i = 0; i < bindRefs.size(); i++) {
      if (linkType.equals("application/atom+xml")) {
        // A line break separates this bind link from the inline block before it, or from the
        // previous bind link when it is not the first.
        if ((i == 0 && hasInlineRows) || i > 0) {
          linkrow.append("\r\n");
        }
        String bindId = bindRefs.elementAt(i);
        // With disassociation on, a null bind is written as href="null" so the relation is
        // cleared; the tab indent is not added in this form.
        if (allowNavigationDisassociation) {
          bindId = StringUtils.coalesce(bindId, "null");
          linkrow.append("<link rel=\"").append(odNs).append("/related/").append(propertyName).append("\" ");
          linkrow.append("type=\"application/atom+xml;type=entry\" ");
          linkrow.append("href=\"").append(bindId).append("\" ");
          linkrow.append("title=\"").append(propertyName).append("\"/>");
        } else {
          linkrow.append(tab + "<link rel=\"" + odNs + "/related/" + propertyName
              + "\" type=\"application/atom+xml;type=entry\" href=\"" + bindRefs.elementAt(i)
              + "\" title=\"" + propertyName + "\"/>");
        }
      } else {
        // A null or empty bind reference becomes a JSON null bind; with disassociation on and the
        // legacy suffix set, the property name is written without "@odata.bind".
        if (StringUtils.isNullOrEmpty(bindRefs.elementAt(i))) {
          if (allowNavigationDisassociation) {
            linkrow.append(tab + "\"" + propertyName + (useLegacyBindSuffix ? "" : "@odata.bind") + "\": null");
          } else {
            linkrow.append(tab + "\"" + propertyName + "@odata.bind\": null");
          }
        } else {
          // The first bind opens the "@odata.bind" property, and a comma first when inline rows
          // came before it; later binds only add a separating comma, so they all join one array or
          // value.
          if (i == 0) {
            if (hasInlineRows) {
              linkrow.append(",\r\n");
            }
            linkrow.append(tab + "\"" + propertyName + "@odata.bind\": " + (isCollection ? "[\r\n" : ""));
          } else {
            linkrow.append(",\r\n");
          }
          linkrow.append(tab + "  \"" + bindRefs.elementAt(i) + "\"");
          // The array opened for a collection is closed after the last bind. If the last reference
          // is null or empty the array is not closed here.
          if (i == bindRefs.size() - 1 && isCollection) {
            linkrow.append("\r\n  ]");
          }
        }
      }
    }
    return linkrow.toString();
  }

  protected boolean isBindable(String linkTableName, Parameters plist)
      throws ODataException {
    boolean result = true;
    
    EntityMetadata tblInfo =
      resolveTableInfo(this.connection, context, properties, "", "", linkTableName, true);
    ColumnSpec[] clMD =
      ConfigLoader.loadColumns(this.connection, tblInfo.getCatalog(), tblInfo.getSchema(),
        linkTableName).getColumns();

    for (ColumnSpec c : clMD) {
      // every key must be present exactly once and no other property may be set
      if (c.isKey() && plist.count(c.getName()) != 1) {
        result = false;
        break;
      } else if (!c.isKey() && plist.count(c.getName()) >= 1) {
        result = false;
        break;
      }
    }
    return result;
  }
  
  protected String buildLinkPart(Parameters linkTabPars, String linkType, double version,
      StringPair pkeys, Hashtable<String, ColumnMetadata2> clMd, Hashtable<String, String> prefixes,
      String[] keyNames, String tab, String epmct) throws ODataException {
    return buildLinkPart(linkTabPars, linkType, version, pkeys, clMd, prefixes, keyNames, "",
        tab, epmct);

  }
  
  protected String buildLinkPart(Parameters linkTabPars, String linkType, double version,
      StringPair pkeys, Hashtable<String, ColumnMetadata2> clMd, Hashtable<String, String> prefixes,
      String[] keyNames, String id, String tab, String epmct) throws ODataException {

    String linkPart = "";
    Hashtable<String, ColumnMetadata2> cls = new Hashtable<String, ColumnMetadata2>();
    mapKeyColumns(cls, linkTabPars, clMd, keyNames);
    if (linkType.equals("application/atom+xml")) {
      linkPart = buildAtomBody(cls, version, pkeys.key, pkeys.value, id, tab, epmct);
    } else {
      linkPart = buildJsonBody(cls, version, pkeys.key, pkeys.value, id, tab, epmct);
    }
    return linkPart;
  }
  
  protected String buildLinkPart(Cursor2 r, String linkType, double version,
      StringPair pkeys, Hashtable<String, ColumnMetadata2> clMd, Hashtable<String, String> prefixes,
      KeyMap indexer,
      String id, String tab, String epmct, boolean reconstructData)
      throws ODataException {

    String linkPart = "";
    Hashtable<String, ColumnMetadata2> cls = new Hashtable<String, ColumnMetadata2>();
    mapReturnedKeys(cls, r, clMd, indexer);
    if (linkType.equals("application/atom+xml")) {
      linkPart =
          buildAtomBody(cls, version, pkeys.key, pkeys.value, id, tab, epmct, reconstructData);
    } else {
      linkPart =
          buildJsonBody(cls, version, pkeys.key, pkeys.value, id, tab, epmct, reconstructData);
    }
    return linkPart;
  }
  
  /**
   * Provides the version of the service being targeted.
   * 
   * @return The version of the service being targeted.
   */
  protected double getServiceVersion() throws ODataException {
    return StringUtils.toDouble(getODataVersion(), 3.0);
  }

  
  /**
   * Detects the content type from the instance override, the link content type or the
   * DataFormat connection property; defaults to Atom.
   * @param res the link description.
   * @return the content type.
   * @throws ODataException
   */
  protected String getContentTypeFor(EntityMetadata res) throws ODataException {
    // default to Atom / XML
    String type = "application/atom+xml";
    if (!StringUtils.isNullOrEmpty(this.contentType)) {
      // has the current request / instance set / overridden the contenttype
      if (this.contentType.toLowerCase().indexOf("xml") > -1) {
        type = "application/atom+xml";
      } else {
        type = "application/json";
      }
    } else {
      // check the link, if supported
      String linkType = res.getAttribute("other:ContentType");
      String userProperty = connection.getProperty("DataFormat");
      // check user format
      if ((!StringUtils.isNullOrEmpty(linkType) && linkType.equalsIgnoreCase("JSON")) || (
          !StringUtils.isNullOrEmpty(userProperty) && userProperty.equalsIgnoreCase("JSON"))) {
        // JSON is supported
        type = "application/json";
      }
    }
    return type;
  }
  
  protected void prepareSingletonRequest(ConfigSession context,
      Hashtable<String, ColumnSpec> madeUpColumns, Authenticator reader, String entitySet, String uri,
      String id, String operation, Expression2 condition)
          throws ODataException {
    ExprParser query = (ExprParser) context.getObject("query");

    EntityMetadata table =
        resolveTableInfo(connection, context, properties, query.getStatement().getSchema()
            .getCatalog(), query.getStatement().getSchema().getSchema(), query.getStatement().getName(), true);
    ColumnArrayMetadata cls =
        ConfigLoader.loadColumns(connection, table.getCatalog(), table.getSchema(), query
            .getStatement().getName());
    if (isSupported()) {
      hasTableOps = ODataFormatter.isOpenType(connection, table, query.getStatement().getSchema(), cls);
    }

    properties.set("entityname", StringUtils.coalesce(table.getAttribute("other:entityname"),
          cls.getAttribute(0, "other:entityname")));
    properties.set("schemanamespace", StringUtils.coalesce(table.getAttribute("other:schemanamespace"),
          cls.getAttribute(0, "other:schemanamespace")));
    properties.set("parentType", "Singleton");

    appendColumns(query, cls, table, operation, madeUpColumns);

    String tbl = table.getAttribute("other:TableHref");

    // check for override
    String ent = "";
    if (!StringUtils.isNullOrEmpty(uri)) {
      properties.set("url", uri);
    } else if (!StringUtils.isNullOrEmpty(tbl) && tbl.startsWith("http")) {
      // An absolute TableHref is split into the service root and the entity set, after any
      // trailing "/" is removed.
      if (tbl.endsWith("/")) {
        // reset the new table with no ending slash
        tbl = tbl.substring(0, tbl.length() - 1);
      }
      String serviceRoot = tbl.substring(0, tbl.lastIndexOf("/"));
      properties.set("url", serviceRoot);
      ent = tbl.substring(tbl.lastIndexOf("/") + 1);
    }
    if (StringUtils.isNullOrEmpty(ent)) {
      ent = entitySet;
      if (StringUtils.isNullOrEmpty(entitySet)) {
        ent = table.getName();
      }
    }
    properties.set("entityset", ent);
    // An explicit id wins. Otherwise the key predicate is built from the condition.
    properties.set("id", (!id.equals("") ? id : buildLinkKey(condition, table,
      getServiceVersion())));

    if (this.useEtags) {
      String tagVal = ConfigLoader.getConditionValue(condition, "etag");
      if (!StringUtils.isNullOrEmpty(tagVal)) {
        tagVal = normalizeEtag(tagVal);
        properties.set("etag", tagVal);
      }  
    }

    addVersionHeader(properties);
    addFormatHeader(properties, table);
    properties.set("excludetype", "" + this.excludeControlInfo);
    properties.set("odataversion", this.getServiceVersion() + "");

    Parameters[] result = fetchWithCsrfRetry(reader);

    // The affected row count is always set to 1, whatever was returned.
    if (result.length > 0) {
      setAffectedRows(this.context, result);
      if (!StringUtils.isNullOrEmpty(result[0].get("id"))) {
        applyFunctionParameters(result[0], context, result[0].get("id"),
          cls);
      }
      Hashtable<String, String> nextLinks = new Hashtable<String, String>();

      applyResponseMappings(result[0], true, new Hashtable<String, String>(), "",
          1, false, nextLinks, new ArrayList<String>());
    }
  }
  
  /**
   * Updates the context output with the number of affected rows.
   * 
   * @param context Current context.
   * @param results Parameter results.
   * @throws ODataException 
   */
  protected void setAffectedRows(ConfigSession context, Parameters[] results) throws ODataException {
    context.setOutput("@affectedrows", "1");
    context.flush();
  }
    
  public void appendColumns(ExprParser query, 
      ColumnArrayMetadata cls, EntityMetadata table, String identity, Hashtable<String, ColumnSpec> madeUpColumns) throws ODataException {
    for (Column c : query.getStatement().createItems()) {
      if (cls.contains(c.getName())) {
        ColumnSpec spec = cls.getColumn(c.getName());
        String val = readColumnValue(c, c.getExpression().getValue());

        // An empty value for a column flagged as not truly nullable throws, naming the operation.
        if (StringUtils.isNullOrEmpty(val) && !StringUtils.toBoolean(spec.getAttribute("other:truenullable"), true)) {
          throw Messages.toError(Messages.sqlMessageBuilder(
            "The column '{0}' can not be null or empty for the '{1}' operation!",
            spec.getName(), identity.toUpperCase()).addDetail("exception.required_columns", spec.getName()).build());
        }
        appendProperty(spec, val, table, identity, madeUpColumns);
      } else if (hasTableOps) {
        String val = readColumnValue(c, c.getExpression().getValue());
        appendProperty(new ColumnSpec(c.getName(), c.getDataType()), val, table, identity, madeUpColumns);
      } else {
        throw ErrorFactory5.create(ErrorCategory.CORE, "Invalid column name '{0}' for table '{1}'.", new Object[] {c
          .getName(), table.getName()});
      }
    }
    // get links
    String link = buildRelationLinks(getRelatedProperties(cls, query),
      getContentTypeFor(table), "  ", identity);
    properties.set("link", link);
  }

  protected String readColumnValue(Column col, Value exp) throws ODataException {
    String val = null;
    // Stream values are read fully into text in chunks of 1023 bytes, and the shared buffer is
    // cleared after each value.
    if (exp.getValue() instanceof ByteArrayInputStream) {
      ByteArrayInputStream bin = (ByteArrayInputStream) exp.getValue();
      int read = 0;
      while ((read = bin.read(byteBuffer, 0, byteBuffer.length)) != -1) {
        readBuffer.append(StringUtils.bytesToString(byteBuffer, 0, read));
      }
      val = readBuffer.toString();
      readBuffer.setLength(0);
    } else {
      val = (exp.isNull() ? null : exp.asString(""));
    }
    return val;
  }
  
  protected void appendProperty(ColumnSpec c, String val, EntityMetadata tabInfo,
      String identity, Hashtable<String, ColumnSpec> madeUpColumns) throws ODataException {
    String type = c.getAttribute("other:internaldatatype");
    if (StringUtils.isNullOrEmpty(type)) {
      type = getDataTypeName(c.getDataType());
    }

    String mapping = c.getAttribute("other:internalcolumnname");
    if (StringUtils.toBoolean(c.getAttribute("other:iscollection"), false)) {
      type = "#Collection(" + type + ")";
    }    

    // "CData." mapped columns are not sent as properties.
    if (!StringUtils.isNullOrEmpty(mapping) && mapping.startsWith("CData.")) {
      return;
    }
    String key = c.getName(); 
    
    if (StringUtils.isNullOrEmpty(mapping)) {
      mapping = key;
      // The etag column is kept out of insert and update bodies when etags are used; it is sent as
      // a header instead.
      if (mapping.toLowerCase().equals("etag") && this.useEtags) {
        // ignore etags during updates / inserts
        return;
      }
    }    
    // Navigation columns are sent as links and not as properties. With OnlyBindOnNavigations,
    // columns that have a navigation entity set are left out too.
    if (!StringUtils.toBoolean(c.getAttribute("other:isnavigation"), false) && 
       (!this.onlyBindOnNavigations || StringUtils.isNullOrEmpty(c.getAttribute("other:navigationentityset")))) {
      properties.set("propertyname#", mapping);
      properties.set("propertyvalue#", val == null ? "null" : val);
      properties.set("propertyisnull#", (val == null) + "");
      properties.set("propertytype#", type);
    }
  }
  
  public Hashtable<String, String> buildColumnMapping(ColumnSpec[] clMD, boolean appendIds, boolean includeExisting)
      throws ODataException {
    ColumnArrayMetadata cls = new ColumnArrayMetadata(clMD);
    Hashtable<String, String> columns = new Hashtable<String, String>();
    if (this.useEtags) {
      columns.put("_@etag", "etag");
      columns.put("entry:entry_etag", "etag");
      columns.put("odata.etag", "etag");
    }
    for (ColumnSpec c : clMD) {
      String jdbcCol = c.getAttribute("other:internalcolumnname");
      // Stream columns map their media read link, except the column itself named mediareadlink.
      if (StringUtils.equalsIgnoreCase(StringUtils.coalesce(c.getAttribute("other:internaldatatype"), ""), "Edm.Stream")) {
        if (StringUtils.equalsIgnoreCase(c.getName(), "mediareadlink")) {
          columns.put(jdbcCol.toLowerCase(), c.getName().toLowerCase());
        } else {
          columns.put(jdbcCol.toLowerCase() + "@odata.mediareadlink", c.getName().toLowerCase());
        }
      } else if (!StringUtils.isNullOrEmpty(jdbcCol) && jdbcCol.indexOf("CData.") != 0
          && !StringUtils.toBoolean(c.getAttribute("other:isnavigation"), false)) {
        // Dots and slashes in the internal name become underscores to match flattened response
        // names; for example "Address.City" becomes "address_city".
        String mapping = jdbcCol.replace(".", "_").replace("/", "_");
        if (!StringUtils.equalsIgnoreCase(mapping, c.getName())) {
          mapping = mapping.toLowerCase(); // column may not be the same name as the property
          // do not add etag columns for select *
          if (!appendIds && this.useEtags && mapping.indexOf("etag") == 0 && (
            mapping.length() == 4 ||  StringUtils.isNumeric(mapping.substring(4)))) {
            continue;
          } else if (appendIds && !includeExisting && cls.contains(mapping)) {
            // column already exists
          } else {
            columns.put(mapping.toLowerCase(), c.getName().toLowerCase());          
          }
        }
      } else if (StringUtils.startsWith(c.getName(), "NavigationKey_")) {
        columns.put(c.getName().toLowerCase().substring("NavigationKey_".length()), c.getName().toLowerCase());
      }
    }
    return columns;
  }
  
  public static boolean hasParentEntitySet(ColumnSpec c) throws ODataException { 
    return !StringUtils.isNullOrEmpty(c.getAttribute("other:parententityset"));
  }
  
  /**
   * Returns the nested name,
   * which can then be used to lookup column info
   *
   * @param c
   * @return The nested name.
   */
  public static String getNestedName(ColumnSpec c) throws ODataException {
    String result = "";
    if (c != null) {
      result = c.getAttribute("other:nestedproperty");

      if (StringUtils.isNullOrEmpty(result)) {
        result = c.getAttribute("other:internalcolumnname");
      }
      if (StringUtils.isNullOrEmpty(result)) {
        result = c.getName();
      }
    }
    return result;
  }
  
  private StringBuilder keyBuilder = new StringBuilder();
  protected String toShortName(String idname) {
    keyBuilder.setLength(0);
    keyBuilder.append(idname);
    // Names are cut to 128 characters before encoding. The builder is shared, so this is not safe
    // for concurrent calls.
    if (keyBuilder.length() > 127) {
      keyBuilder.delete(128, keyBuilder.length());
    }
    return textEncoder.encode(keyBuilder);
  }
  
  public static boolean needsNavigationKeys(ColumnSpec[] columns, SchemaAccess configuration,
      AbstractLoadStatement node, boolean ignoreWhere) throws ODataException {
    if (ignoreWhere) {
      return false; 
    }
    boolean navigationRequiresKeys = false;
    boolean supportsExpand = StringUtils.toBoolean(configuration.getProperty("SupportsExpand"),
      true);
    StringBuilder requiredColumns = new StringBuilder();
    // parent key columns need a value in the where clause
    for (ColumnSpec cs: columns) {
      // Parent key columns need a value in the where clause. With expand they can be read from the
      // parent instead; without it, the missing names are reported together.
      if (hasParentEntitySet(cs) && cs.isKey()) {
        ColumnMetadata2 m = new ColumnMetadata2(cs);
        m.isKey = true;
        if (StringUtils.isNullOrEmpty(ConfigLoader.getConditionValue(node.getParameters(), m.name))) {
          // with expand the keys can be read from the parent
          if (supportsExpand || ignoreWhere) {
            navigationRequiresKeys = true;
            break;
          } else {
            if (requiredColumns.length() > 0) {
              requiredColumns.append(",");
            }
            requiredColumns.append(m.name);
          }
        }
      }
    }
    if (requiredColumns.length() > 0) {
      throw ErrorFactory2
          .wrap(ErrorMessages.errorBuilder("The query requires {0} in the where clause.",
            requiredColumns.toString()).withProperty("exception.required_columns",
            requiredColumns.toString()).withCategory(ErrorCategory.SQL).withCode(393218)
              .build());
    }
    boolean supportsIncludeParent = StringUtils.toBoolean(configuration.getProperty("IncludeNavigationparentColumns"),
      true);
    if (!navigationRequiresKeys && supportsExpand && supportsIncludeParent) {
      ColumnArrayMetadata arr = new ColumnArrayMetadata(columns);
      for (Column c : node.getColumns()) {
        // A wildcard, or a selected non-key parent column, also needs the navigation keys.
        if (c instanceof WildcardMatcher2) {
          navigationRequiresKeys = true;
          break;
        } else if (c instanceof ColumnRef && arr.contains(c.getName())) {
          ColumnSpec col = arr.getColumn(c.getName());
          if (!StringUtils.isNullOrEmpty(col.getAttribute("other:parententityset")) && !col.isKey()) {
            // only include parent navigation columns
            navigationRequiresKeys = true;
            break;
          }
        }
      }
    } 
    return navigationRequiresKeys;
  }
  
  protected static EntityDefinition findMatchingMapping(Vector<EntityModel> cpNames, String name) {
    // look the name up directly, then with the alias and namespace exchanged

    EntityDefinition m = null;
    for (EntityModel c : cpNames) {
      if (c.entityTypes.containsKey(name)) {
        m = c.entityTypes.get(name);
      } else if (name.indexOf(c.alias + ".") > -1) {
        String rest = name.substring((c.alias + ".").length());
        if (c.entityTypes.containsKey(c.namespace + "." + rest)) {
          m = c.entityTypes.get(c.namespace + "." + rest);
        }
      } else if (name.indexOf(c.namespace + ".") > -1) {
        String rest = name.substring((c.namespace + ".").length());
        if (c.entityTypes.containsKey(c.alias + "." + rest)) {
          m = c.entityTypes.get(c.alias + "." + rest);
        }
      }
      if (m != null) {
        break;
      }
    }
    return m;
  }

  /**
   * @return an empty path.
   */
  protected String getDefaultPath() throws ODataException {
    return "";
  }

  protected String getPath(Cursor2 metaInfo) throws ODataException {
    return getDefaultPath();
  }
  
  /**
   * Load the CSRF token, cookies and OData version from the response headers.
   * 
   * @param useCSRFToken true if Using a CSRF token.
   * @param tableInfo tableInfo.
   * @param r r.
   * @throws ODataException 
   */
  protected static void updateSessionTokens(boolean useCSRFToken, Connection2 tableInfo, Parameters r) 
      throws ODataException {
    boolean loadTokens = false;
    boolean needOdataVersion = false;
    
    // check for missing tokens on first request
    if ((useCSRFToken) && StringUtils.isNullOrEmpty(tableInfo.getProperty("_sapcsrftoken"))) {
      loadTokens = true;
    }
    if (StringUtils.isNullOrEmpty(tableInfo.getProperty("_DetectedODataVersion"))) {
      needOdataVersion = true;
    }
    if (!loadTokens && !needOdataVersion) {
      return;
    }
    
    if (r.count("odata:header_name") > 0) {
      int headerCount = r.count("odata:header_name");
      for (int i = 0; i < headerCount; i++) {
        String key = r.get("odata:header_name", i);
        if (!StringUtils.isNullOrEmpty(key)) {
          if (loadTokens && StringUtils.equalsIgnoreCase(key, "X-CSRF-Token")) {
            tableInfo.setProperty("_sapcsrftoken", 
                r.get("odata:header_value", i));
          } else if (loadTokens && StringUtils.equalsIgnoreCase(key, "cookies")) {
            tableInfo.setProperty("_sapcookie", 
                r.get("odata:header_value", i));
          } else if (needOdataVersion && (StringUtils.equalsIgnoreCase(key, "OData-Version") || StringUtils.equalsIgnoreCase(key, "DataServiceVersion"))) {
            String val = r.get("odata:header_value", i);
            // Parameters after ";" are cut off; for example "4.0;NetFx" is stored as "4.0".
            if (val.indexOf(';') > -1) {
              val = val.substring(0, val.indexOf(';'));
            }
            tableInfo.setProperty("_DetectedODataVersion", val);
          }
        }
      }
    }
  }
  
  /**
   * Resolves a Table using Schema, name, and entityType.
   * @param connection odata Connection.
   * @param context current context.
   * @param ctxProperties context Properties.
   * @param schemaNamespace schema namespace.
   * @param schemaname schema name.
   * @param entitySet entitySet to resolve
   * @param quoted true if quoted.
   * @return Resolved table metadata.
   * @throws ODataException
   */
  protected static EntityMetadata resolveTableInfo(Connection2 connection, ConfigSession context,
      Parameters ctxProperties, String schemaNamespace, String schemaname, String 
        entitySet, boolean quoted) throws ODataException {
    if (connection == null) {
      // get the connection from the context
      connection = (Connection2) context.getObject("connection");
    }
    String schema = getSchemaName(connection, ctxProperties);
    String catalog = getCatalogName(connection, ctxProperties);
    // Without any schema the table is looked up by name alone; otherwise the given namespace and
    // schema are preferred over the connection values.
    if (StringUtils.isNullOrEmpty(schemaname) && StringUtils.isNullOrEmpty(schema)) {
      return ConfigLoader.loadTableMetadata(connection, null, null, entitySet, quoted, false);
    }
    return ConfigLoader.loadTableMetadata(connection,
        StringUtils.coalesce(schemaNamespace, catalog), StringUtils.coalesce(schemaname,
          schema), entitySet, quoted, false);
  }
  
  /**
   * Get the Schema name. 
   * @param connection connection with user properties
   * @param ctxProperties context properties
   * @return The Schema name. 
   * @throws ODataException 
   */
  protected static String getSchemaName(Connection2 connection, Parameters ctxProperties) throws ODataException {
    String result = null;
    if (connection == null) {
      return "";
    }
    String schemaPropName = connection.getStringProperty(ConnectionProperty2.SchemaProperty, (String) null);
    String schemaValue = null;    
    if (!StringUtils.isNullOrEmpty(schemaPropName)) {
      schemaValue = connection.getProperty(schemaPropName);
    }
    String schemaKey = "SchemaName";
    // The schema comes from the request only when multiple schemas are supported and the
    // configured schema property has no value. Otherwise the connection schema is used.
    result = connection.getBooleanProperty(ConnectionProperty2.SupportsMultipleSchemas, false) && StringUtils.isNullOrEmpty(schemaValue) &&  ctxProperties != null ?  
      ctxProperties.get(schemaKey) :  connection.getSchema();
    return result;
  }
  
  /**
   * Calls getSchemaName() for the result. If empty and fallback != null return schemaName from fallback. 
   * @param connection
   * @param ctxProperties
   * @param fallback
   * @return
   * @throws ODataException
   */
  protected static String getSchemaNameOrDefault(Connection2 connection, Parameters ctxProperties, Expression fallback)  throws ODataException{
    String schemaName = getSchemaName(connection, ctxProperties);
    if (StringUtils.isNullOrEmpty(schemaName) && fallback != null) { 
      schemaName = fallback.getSchema();
    }
    return schemaName;
  }
  
  /**
   * Get the Catalog name. 
   * @param connection connection with user properties
   * @param ctxProperties context properties
   * @return The Catalog name. 
   * @throws ODataException 
   */
  protected static String getCatalogName(Connection2 connection, Parameters ctxProperties) throws ODataException {
    String result = null;
    if (connection == null) {
      return "";
    }
    String catalogPropName = connection.getStringProperty(ConnectionProperty2.CatalogProperty, (String) null);
    String catalogValue = null;
    if (!StringUtils.isNullOrEmpty(catalogPropName)) {
      catalogValue = connection.getProperty(catalogPropName);
    }
    String catalogKey = "CatalogName";
    // Catalog follows the same rule as the schema.
    result = connection.getBooleanProperty(ConnectionProperty2.SupportsMultipleCatalogs, false) && StringUtils.isNullOrEmpty(catalogValue) &&  ctxProperties != null ?  
      ctxProperties.get(catalogKey) :  connection.getCatalog();
    return result;
  }
  
  /**
   * Calls getCatalogName() for the result. If empty and fallback != null return catalogName from fallback. 
   * @param connection
   * @param ctxProperties
   * @param fallback
   * @return
   * @throws ODataException
   */
  protected static String getCatalogNameOrDefault(Connection2 connection, Parameters ctxProperties, Expression fallback) throws ODataException {
    String catalogName = getCatalogName(connection, ctxProperties);
    if (StringUtils.isNullOrEmpty(catalogName) && fallback != null) {
      catalogName = fallback.getCatalog();
    }
    return catalogName;
  }
  
  /**
   * Ensures the X-CSRF-Token and cookie headers are set on the request properties.
   * 
   * @throws ODataException
   */
  protected void ensureCsrfToken() throws ODataException {
    // The attribute guards against re-entry, since fetching the token runs a request that can call
    // back into this method.
    if (context.getAttribute("EnsuringCSRF") != null) {
      return;
    }
    context.setAttribute("EnsuringCSRF", (Object) "true");

    // fetch a new token when the token or the cookie is missing
    if (StringUtils.isNullOrEmpty(connection.getProperty("_sapcsrftoken")) || StringUtils.isNullOrEmpty(connection.getProperty("_sapcookie"))) {
      // remove a previously set token header
      for (int i = 0; i < properties.count("header:name"); i++) {
        if (properties.get("header:name", i).equals("X-CSRF-Token")) {
          properties.setValueAt("header:name", null, i);
          properties.setValueAt("header:value", null, i);
          break;
        }
      }
      
      context.listItems(new CsrfTokenFetcher(), properties);
    }
    
    // Add the X-CSRF-Token if it is set 
    if (!StringUtils.isNullOrEmpty(connection.getProperty("_sapcsrftoken"))) { 
      properties.putValue("header:name", "X-CSRF-Token");
      properties.putValue("header:value", connection.getProperty("_sapcsrftoken"));
    }
    
    // Add the cookie if it is set
    if (!StringUtils.isNullOrEmpty(connection.getProperty("_sapcookie"))) {
      ConfigLoader.applyCookies(connection.getProperty("_sapcookie"), properties);
    }
    
    context.setAttribute("EnsuringCSRF", (Object) null);
  }

  /**
   * Executes the request and retries once with a new CSRF token on a 403 response.
   * @param reader The reader.
   * @param c request configuration.
   *  @throws ODataException on execution failure.
   */
  protected void executeWithCsrfRetry(Authenticator reader, RequestConfigurer c)
      throws ODataException {
    try {
      context.addItemWith(reader, properties, c);
    } catch (ODataException e) {
      // Only a 403 with CSRF on is treated as an expired token. The token is cleared and fetched
      // again, and the request is sent once more; a second failure is thrown.
      if (useCsrfToken && StringUtils.getErrorMessage(e).contains("403 Forbidden")) {
        // ensure a new token is retrieved
        connection.setProperty("_sapcsrftoken", "");
        
        ensureCsrfToken();
        
        // resubmit the request
        context.addItemWith(reader, properties, c);
      } else {
        // just throw as it wasn't a token issue
        throw e;
      }
    }
  }
  
    
    /**
     * Lists the items and retries once with a new CSRF token on a 403 response.
     * @param reader The reader.
     * @return the response items.
     * @throws ODataException on execution failure.
     */
    protected Parameters[] fetchWithCsrfRetry(Authenticator reader) throws ODataException {
      Parameters[] result;
      try {
        result = context.listItems(reader, properties);
      } catch (ODataException e) {
        // The same single retry as executeWithCsrfRetry, for requests that return rows.
        if (useCsrfToken && StringUtils.getErrorMessage(e).contains("403 Forbidden")) {
          // ensure a new token is retrieved
          connection.setProperty("_sapcsrftoken", "");
          
          ensureCsrfToken();
          
          // resubmit the request
          result = context.listItems(reader, properties);
        } else {
          // just throw as it wasn't a token issue
          throw e;
        }
      }
      return result;
    }

    /**
     * Returns the etag value to send; unchanged here.
     * 
     * @param etag Etag value.
     * 
     * @return etag value.
     * 
     * @throws ODataException on error.
     */
    protected String normalizeEtag(String etag) throws ODataException {
      return etag;
    }
    
    /**
     * Reads the service's entity model with the given request properties.
     * @param context current context
     * @param request Request properties.
     * @return Loaded result batch.
     * @throws ODataException on read failure.
     */
    public static ResultBatch readResultSet(ConfigSession context, Parameters request) 
        throws ODataException {
      MetadataStep reader = new MetadataStep();
      context.listItems(reader, request);
      return reader.build();
    }
    
    /**
     * Create request properties from the key columns of the key map.
     * @param items item cursor.
     * @param data key map.
     * @return new request properties.
     * @throws ODataException on error.
     */
    protected static Parameters createRequestProperties(ConfigSession context, Cursor2 items, KeyMap data)
        throws ODataException {
      Parameters update = context.newParameters();
      update.setReadOnly(true);
      for (int i = 0; i < data.specs.length; i++) {
        if (data.specs[i] != null && data.specs[i].isKey()) {
          update.set(data.names[i], items.getString(data.indexes[i]));
        }
      }
      return update;
    }
    
    /**
     * Create properties with the key values; uses an alternate key group when keys are missing or blank.
     * @param metainfo metadata results.
     * @param map key map.
     * @return Parameters with the key values.
     * @throws ODataException on error.
     */
    protected static Parameters createPropertiesWithKeys(ConfigSession context, Cursor2 metainfo, KeyMap map) 
        throws ODataException {
      Parameters properties = createRequestProperties(context, metainfo, map);
      Vector<String> keys = properties.getVector();
      // Alternate keys are used when no key has a value or any key value is blank. They are
      // returned only if a complete group was found.
      boolean useMap = keys.size() == 0;
      for (String k : keys) {
        // check for blank
        if (StringUtils.isNullOrEmpty(k)) {
          useMap = true;
          break;
        }
      }
      if (useMap) {
        Parameters alternate = createAlternateKeyProperties(context, metainfo, map);
        if (alternate.getVector().size() > 0) {
          return alternate;
        }
      }
      return properties;
    }

    /**
     * Create properties with Alternate key params.
     * @param metainfo metadata results.
     * @param map key map.
     * @return Parameters with the alternate key values.
     * @throws ODataException on error.
     */
    protected static Parameters createAlternateKeyProperties(ConfigSession context, Cursor2 metainfo, KeyMap map)
        throws ODataException {
      Parameters request = context.newParameters();
      request.setReadOnly(true);
      // use the first alternate key group that is complete
      HashSet<String> keyNames = new HashSet<String>();
      for (int i = 0; i < map.specs.length; i++) {
        if (map.specs[i] != null) {
          String altKeys = map.specs[i].getAttribute("other:alternatekeygroups");
          if (altKeys != null) {
            // Groups are split by ";" and columns by ","; for example "A,B;C" gives the groups A,B
            // and C. The first group in which every value is present wins.
            for (String keys : StringUtils.splitBy(altKeys, ";")) {
              if (!keyNames.contains(keys)) {
                String[] names = StringUtils.splitBy(keys, ",");
                int[] mindices = new int[names.length];
                boolean valid = true;
                for (int c = 0; c < names.length; c++) {
                  int ix = metainfo.findColumn(names[c].toLowerCase());
                  if (StringUtils.isNullOrEmpty(metainfo.getString(ix))) {
                    valid = false;
                    break;
                  }
                  mindices[c] = ix;
                }
                if (valid) {
                  // group is valid, use this as the key values;
                  for (int c = 0; c < mindices.length; c++) {
                    request.set(names[c], metainfo.getString(mindices[c]));
                  }
                  return request;
                } else {
                  // group is not valid, try next group if available
                  keyNames.add(keys);
                }
              }
            }
          }
        }
      }
      return request;
    }

    /**
     * Returns the first valid AlternateKey set, where all column values are present.
     * @param props Current request properties.
     * @param columns available columns.
     * @return List of pk mapping columns.
     */
    protected static ArrayList<ColumnMetadata2> findAlternateKeyGroup(Parameters props, Hashtable<String, ColumnMetadata2> columns) {
      ArrayList<ColumnMetadata2> pks = new ArrayList<ColumnMetadata2>();
      HashSet<String> keyNames = new HashSet<String>();
      for (String k : props.getNames()) {
        ColumnMetadata2 v = columns.get(k);
        if (v != null) {
          String altKeys = v.annotations.get("other:alternatekeygroups");
          if (altKeys != null) {
            // fetch alternate key for each column, first one found wins
            for (String keys : StringUtils.splitBy(altKeys, ";")) {
              if (!keyNames.contains(keys)) {
                String[] names = StringUtils.splitBy(keys, ",");
                boolean valid = true;
                pks = new ArrayList<ColumnMetadata2>();
                for (int i = 0; i < names.length; i++) {
                  // read column def
                  ColumnMetadata2 column = columns.get(names[i].toLowerCase());
                  // use this column
                  if (column != null) {
                    // a failing property lookup makes the group invalid
                    try {
                      String vals = props.get(column.columnName);
                      vals = StringUtils.coalesce(vals, props.get(column.name));
                      // needs to exist and have a value
                      if (StringUtils.isNullOrEmpty(vals)) {
                        valid = false;
                        break;
                      } else {
                        pks.add(column);
                      }
                    } catch (ODataException e) {
                      valid = false;
                      break;
                    }
                  } else {
                    valid = false;
                    break;
                  }
                }
                if (valid) {
                  // all values present, return as the existing key
                  return pks;
                } else {
                  // A partial group is never returned; the list is reset before the next group is
                  // tried.
                  pks = new ArrayList<ColumnMetadata2>();  // can't return partial key, only return matching keys or find next key.
                }
                keyNames.add(keys);
              }
            }
          }
        }
      }  
      return pks;
    }
    
    /** 
     * Builds the alternate key column groups, metadata for each group returns in ArrayList.
     * @param connection schema access object.
     * @param catalog catalog name.
     * @param schema schema name.
     * @param entityset entity set name.
     * @return list of alternate keys.
     * @throws ODataException on error.
     */
    protected static ArrayList<ColumnArrayMetadata> buildAlternateKeyGroups(SchemaAccess connection, String catalog,
        String schema, String entityset) throws ODataException {
      ArrayList<ColumnArrayMetadata> altKeys = new ArrayList<ColumnArrayMetadata>();
      HashSet<String> keyNames = new HashSet<String>();
      ColumnArrayMetadata columns = ConfigLoader.loadColumns(connection, catalog, schema, entityset);
      for (ColumnSpec c : columns.getColumns()) {
        if (c != null) {
          String altset = c.getAttribute("other:alternatekeygroups"); 
          if (altset != null) {
            for (String keys : StringUtils.splitBy(altset, ";")) {
              if (!keyNames.contains(keys)) {
                String[] names = StringUtils.splitBy(keys, ",");
                ColumnSpec[] group = new ColumnSpec[names.length];
                for (int i = 0; i < names.length; i++) {
                  group[i] = columns.getColumn(names[i]);
                }
                altKeys.add(new ColumnArrayMetadata(group));
                keyNames.add(keys);
              }
            }
          }
        }
      }
      return altKeys;
    }
    
    /**
     * Validates the key cursor values.
     * 
     * @param mapping column key name.
     * @param key internal column name.
     * @param val value to validate.
     * @param hasMultipleKeys true if multiple keys.
     * @return Returns true if the key is valid.
     * @throws ODataException 
     */
    private boolean validateKeyValue(String mapping, String key, String val,
        boolean hasMultipleKeys) throws ODataException {
      
      // skip  columns for [CData.foo._id], we're using the primary key instead
      if (!StringUtils.isNullOrEmpty(mapping) && mapping.startsWith("CData.")) {
        return false;
      }
      
      // A null value means the key is absent and is skipped by the caller instead of raising an
      // error.
      if (val == null) {
        // this key doesn't exist, not valid
        return false;
      }
      
      // An empty key is allowed only in a compound key and only when AllowEmptyKeyUpdate is set; a
      // lone empty key always throws.
      if (val.equals("")) {
        // empty keys are only allowed for multiple keys when enabled
        if (allowEmptyKeyUpdate && hasMultipleKeys) {
          return true;
        } else {
          throw Messages.sqlErrorWithCode("SQL Exception",
            "The column '{0}' can not be null or empty for the '{1}' operation!",
            new Object[] {key, "UPDATE/DELETE"});
        }
      }
      return true;
    }
    
    public boolean isSupported() {
      return ODataFormatter.supportsFlexibleSchema(connection);
    }
    
    protected void writeBatchRows(ConfigSession context, BulkRowsManager rows, 
        Hashtable<String, String> mapping, Parameters[] responses, Vector values) throws ODataException {
      ColumnSpec[] spec = buildColumns(mapping,  responses);
      if (batchContext == null) {
        batchContext = rows.openBulkReader();
        batchContext.addItems(spec);
      }
      
      List result = rows.getResultColumns();
      for (ColumnSpec c : spec) {
        result.add(c);
      }
      int cols = result.size();
      // add values
      for (int i = 0; i < responses.length; i++) {
        Parameters r = responses[i];
        Vector columns = new Vector(cols);
        String message = r.get("error_message");
        // Each row starts with five status columns: success, null, the error message, null and a
        // 1/0 flag. The mapped values follow.
        boolean success = StringUtils.isNullOrEmpty(message);

        columns.add(StringUtils.toBooleanString(success));
        columns.add(null);
        columns.add(message);
        columns.add(null);

        columns.add(toFlag(success));
        
        for (ColumnSpec c : spec) {
          if (values != null) {
            // we have a vector; lookup value
            Hashtable<String, String> tmp = (Hashtable<String, String>) values.get(i);
            // Columns missing from a row's value table are skipped, so that row can be shorter
            // than the others.
            if (tmp.containsKey(c.getName())) {
              columns.add(tmp.get(c.getName()));
            }
          } else {
            String val = r.get(c.getName());
            if (StringUtils.isNullOrEmpty(val)) {
              // check for primary keys
              if (mapping.size() == 1 && containsValue(mapping,
                c.getName())) {
                val = r.get("@id_");
              }
            }
            columns.add(val);
          }
        }
        try {
          batchContext.addVector(columns);
        } catch (Exception e) {
          throw ErrorFactory2.wrap((Throwable) e);
        }
      }
    }
    
    // key name, column name, key = columnname , 
    protected ColumnSpec[] buildColumns(Hashtable<String, String> mapping, Parameters[] results) throws ODataException{
      ColumnSpec[] spec = new ColumnSpec[mapping.size()];
      int idx = 0;
      for (Enumeration<String> e = mapping.keys(); e.hasMoreElements(); ) {
        String key = e.nextElement();
        String col = mapping.get(key);
        // Every result column is VARCHAR of length 255, named by the mapped column.
        spec[idx] = new ColumnSpec(col, java.sql.Types.VARCHAR, 255);
        idx++;
      }
      return spec;
    }
    
    /**
     * Returns true if the Hashtable contains the column name.
     * 
     * @param map Key: Request Column Name, Value: Response column name.
     * @param val value to check against data request name
     * @return true is map contains this column.
     */
    private static boolean containsValue(Hashtable<String, String> map, String val) {
      Enumeration<String> keys = map.keys();
      while (keys.hasMoreElements()) {
        String key = keys.nextElement();
        if (StringUtils.equalsIgnoreCase(map.get(key), val)) {
          return true;
        }
      }
      return false;
    }
    
    protected String toFlag(boolean successful) {
      return successful ? "1" : "0";
    }
}
