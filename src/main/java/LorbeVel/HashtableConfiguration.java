package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Settings backed by a Hashtable whose keys must be lowercase; most members beyond the properties
 * and date converters throw "Not implemented".
 */
public class HashtableConfiguration implements SettingsProvider2 {
	private Hashtable properties = new Hashtable();
    private SchemaAccess session;
    private ConverterRegistry clientDateSettings;
    private ConverterRegistry serverDateSettings;
    private ConverterRegistry defaultDateSettings;
    private String qIdHeaderName = "Q-Id";
  public HashtableConfiguration(Hashtable properties, SchemaAccess session) {
    this.properties = properties;
    this.session = session;
  }

    /**
     * getHost and getUser always return null.
     */
    public String getHost()
    {
      return null;
    }
    public String getUser()
    {
      return null;
    }

  public List<String> listPropertyNames() {
    List list = new ArrayList();
    for (Enumeration enumeration = properties.keys(); enumeration.hasMoreElements();) {
      list.add((String) enumeration.nextElement());
    }
    return list;
  }
  public Connection3 getSecondaryConnection() {
    throw new RuntimeException("Not implemented");
  }

  public Connection3 getPrimaryConnection() {
    throw new RuntimeException("Not implemented");
  }
  public ProviderInfo getProviderInfo(){
    throw new RuntimeException("Not implemented");
  }

  public ProtocolContext getProtocolContext(boolean b) throws Exception {
    throw new RuntimeException("Not implemented");
  }

  public String getProperty(String key) {
    // Lookup lowercases the key, so the table has to hold lowercase keys.
    return (String) properties.get(key.toLowerCase());
  }

  public void setProperty(String key, String value) throws Exception {
    // Sets a value only if the key is absent, so an existing value is never overwritten.
    if (!properties.containsKey(key.toLowerCase())) {
      properties.put(key.toLowerCase(), value);
    }
  }

  public TableInfo[] findTables(String catalog, String schema, String table) throws
      Exception {
    throw new Exception("Not implemented");
  }

  public TableInfo[] findViews(String catalog, String schema, String table) throws
      Exception {
    throw new Exception("Not implemented");
  }

  public ColumnSpec[] findColumns(String catalog, String schema, String table) throws
      Exception {
    throw new Exception("Not implemented");
  }

  public Object getSetting(ConnectionProperty2 key) {
    return null;
  }

  public String getSessionName() {
    // Returns the Q-Id header name, not a session name.
    return qIdHeaderName;
  }


    public CatalogLookup lookup(AbstractDatabaseCatalog statement) {
    return null;
  }

    public QueryRewriter2 getRewriter() throws Exception {
      throw new RuntimeException("Not implemented");
    }

    public ResultState getResultState() {
      throw new RuntimeException("Not implemented");
    }

    public ColumnType getColumnType() {
      throw new RuntimeException("Not implemented");
    }

    public ValueNormalizer getValueNormalizer() {
      throw new RuntimeException("Not implemented");
    }

    public Object getService(Class aClass) {
      throw new RuntimeException("Not implemented");
    }

    public void register(Object service) {
      throw new RuntimeException("Not implemented");
    }

    public void log(int i, LogCategory logCategory, String s, Object ... data) {
      throw new RuntimeException("Not implemented");
    }

    public Hashtable<String, ColumnArrayMetadata> getColumnMetadata(AbstractDatabaseCatalog statement) throws Exception {
      throw new RuntimeException("Not implemented");
    }

    public SettingsReader getSettingsReader() {
      throw new RuntimeException("Not implemented");
    }

    public int getBatchSize() {
      throw new RuntimeException("Not implemented");
    }

    public Connection2 getConnection() {
      throw new RuntimeException("Not implemented");
    }

    public void validate() throws ODataException {
      throw new RuntimeException("Not implemented");
    }

    public BulkRowsManager getResultCache() {
      throw new RuntimeException("Not implemented");
    }
    public Logger4 getLogger(){
        // Without a session, logging goes to a no-op logger.
        if (session == null) {
          return NullLogger.getInstance();
        }
        else {
          return session.getLogger();
        }
    }

   /**
    * The client converter is built once on first use; later property changes do not affect it.
    */
   public ConverterRegistry getInputConverters(){
    initDateTimeSettings();
    return clientDateSettings;
  }

  public ConverterRegistry getOutputConverters(){
    // Built once and cached; with no PreferredDateFormats the formats array holds a single null.
    if (serverDateSettings == null) {
      serverDateSettings = ConverterRegistry.DEFAULT.create();
      serverDateSettings.setUseGmtForDates(getBoolean("UseGMTForDates", false));
      serverDateSettings.setGmtOnRead(getBoolean("convertdatetimetogmt", false));
      serverDateSettings.setReportsGmtTime(getBoolean("ReportsGMTTime", true));
      // The formats array always has one element, which is null when the property is unset.
      serverDateSettings.setPreferredFormats(new String[] {getProperty("PreferredDateFormats")});

      if (!StringUtils.isEmpty(getProperty("SourceDatetimeStringFormat"))) {
        serverDateSettings.setDateTimeFormat(getProperty("SourceDatetimeStringFormat"));
      }
      else {
        serverDateSettings.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
      }
      serverDateSettings.setDateFormat("yyyy-MM-dd");

      serverDateSettings.setReplaceInvalidDates(getBoolean("replaceinvaliddateswithnull",
          false));
      serverDateSettings.setReplaceInvalidValues(getBoolean(
          "ReplaceInvalidValuesWithNull", false));
      serverDateSettings.setMode(ValueConverter.Mode.Server);
      serverDateSettings.setDefaultTimestampScale(getInt("defaulttimestampscale", 3));
      serverDateSettings.setEmptyDateValue(StringUtils.defaultIfEmpty(getProperty("EmptyDateValue"), null));
    }

    return serverDateSettings;
  }
  public ConverterRegistry getDefaultConverters(){
    if (defaultDateSettings == null) {
      defaultDateSettings = ConverterRegistry.DEFAULT.create();
    }
    return defaultDateSettings;
  }

  /**
   * A value that is missing or cannot be parsed yields the default.
   */
  public boolean getBoolean(String propertyName, boolean defaultVal) {
    try {
      return StringUtils.toBoolean(getProperty(propertyName), defaultVal);
    }
    catch (Exception ex) {
      return defaultVal;
    }
  }

  public int getInt(String propertyName, int defaultVal) {
    try {
      return StringUtils.toInt(getProperty(propertyName), defaultVal);
    }
    catch (Exception ex) {
      return defaultVal;
    }
  }
  private void initDateTimeSettings(){

    if (clientDateSettings == null) {
      clientDateSettings = ConverterRegistry.DEFAULT.create();
      clientDateSettings.setUseGmtForDates(getBoolean("UseGMTForDates", false));
      // Both flags are driven by convertdatetimetogmt, unlike the server converter, which reads
      // ReportsGMTTime.
      clientDateSettings.setReportsGmtTime(getBoolean("convertdatetimetogmt", false));
      clientDateSettings.setGmtOnRead(getBoolean("convertdatetimetogmt", false));
      try {
        // If the current culture cannot be resolved, the converter's default stays in place.
        clientDateSettings.setCulture(ValueConverter.forCulture("Current"));
      }
      catch (Exception ex) {
        // keep the default culture
      }
      String dateTimeFormat = getProperty("DateTimeStringFormat");
      if (StringUtils.isEmpty(dateTimeFormat)) {
        dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
      }
      clientDateSettings.setDateTimeFormat(dateTimeFormat);

      String dateFormat = getProperty("DateStringFormat");
      if (StringUtils.isEmpty(dateFormat)) {
        dateFormat = "yyyy-MM-dd";
      }
      clientDateSettings.setDateFormat(dateFormat);

      String timeFormat = getProperty("TimeStringFormat");
      if (StringUtils.isEmpty(timeFormat)) {
        timeFormat = "HH:mm:ss.fff";
      }
      clientDateSettings.setTimeFormat(timeFormat);
      clientDateSettings.setPreferredFormats(new String[0]);
      clientDateSettings.setMode(ValueConverter.Mode.Client);
      clientDateSettings.setBooleanAsBit(getBoolean("BooleanAsBit", false));
    }
  }

  public Object getValue(ConnectionProperty2 property){
    throw new RuntimeException("Not implemented");
  }
  public String getString(ConnectionProperty2 property, String defaultVal){
    throw new RuntimeException("Not implemented");
  }
  public String[] getStrings(ConnectionProperty2 property, String[] defaultVal){
    throw new RuntimeException("Not implemented");
  }
  /**
   * Always returns the caller's default.
   */
  public boolean getBoolean(ConnectionProperty2 property, boolean defaultVal){
    return defaultVal;
  }
  public int getInt(ConnectionProperty2 property, int defaultVal){
    throw new RuntimeException("Not implemented");
  }
  public String getDriverName(){ throw new RuntimeException("Not implemented");}

  public String getDataSourceName(){ throw new RuntimeException("Not implemented");}

  public StatementCache getStatementCache(){ throw new RuntimeException("Not implemented");}

  public String getCatalogName(){ throw new RuntimeException("Not implemented");}

  public String getSchemaName(){ throw new RuntimeException("Not implemented");}

  public List<String> listTableNames(){ throw new RuntimeException("Not implemented");}

  public String lookupName(String source){ throw new RuntimeException("Not implemented");}

  public void applyOptions(SchemaOptions options){ throw new RuntimeException("Not implemented");}
}
