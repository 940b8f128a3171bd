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
    private ValueConverter clientDateSettings;
    private ValueConverter serverDateSettings;
    private ValueConverter defaultDateSettings;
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
  public XapiDataDelegate getMetadataDelegate() {
    throw new RuntimeException("Not implemented");
  }

  public Connection3 getMetadataReader() {
    throw new RuntimeException("Not implemented");
  }
  public SessionOptions getSessionOptions(){
    throw new RuntimeException("Not implemented");
  }

  public CacheConnection openCache(boolean b) throws Exception {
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

  public TableInfo[] listTables(String s, String s1, String s2) throws
      Exception {
    throw new Exception("Not implemented");
  }

  public TableInfo[] listViews(String s, String s1, String s2) throws
      Exception {
    throw new Exception("Not implemented");
  }

  public Column[] listColumns(String s, String s1, String s2) throws
      Exception {
    throw new Exception("Not implemented");
  }

  public Object getConfigValue(ConnectionProperty2 key) {
    return null;
  }

  public String getSessionName() {
    // Returns the Q-Id header name, not a session name.
    return qIdHeaderName;
  }

  public void setChangeListener(ChangeListener changeListener) {
  }

    public ResultSource resolveSource(Node statement) {
    return null;
  }

    public StmtRewriter getQueryRewriter() throws Exception {
      throw new RuntimeException("Not implemented");
    }

    public ResultTracker getResultTracker() {
      throw new RuntimeException("Not implemented");
    }

    public ResultMapper getColumnType() {
      throw new RuntimeException("Not implemented");
    }

    public ValueNormalizer getValueNormalizer() {
      throw new RuntimeException("Not implemented");
    }

    public Object getInstance(Class aClass) {
      throw new RuntimeException("Not implemented");
    }

    public void log(int i, LogCategory logCategory, String s, Object ... data) {
      throw new RuntimeException("Not implemented");
    }

    public Hashtable getColumnLists(Node statement) throws Exception {
      throw new RuntimeException("Not implemented");
    }

    public xmlReader getSettingsReader() {
      throw new RuntimeException("Not implemented");
    }

    public int getTimeoutSeconds() {
      throw new RuntimeException("Not implemented");
    }

    public DbConnection getConnection() {
      throw new RuntimeException("Not implemented");
    }

    public void ensureOpen() throws ConnectorException {
      throw new RuntimeException("Not implemented");
    }

    public BulkRowsManager getResultCache() {
      throw new RuntimeException("Not implemented");
    }
    public Logger2 getLogger(){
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
   public ValueConverter getDateConverter(){
    initDateTimeSettings();
    return clientDateSettings;
  }

  public ValueConverter getSourceDateConverter(){
    // Built once and cached; with no PreferredDateFormats the formats array holds a single null.
    if (serverDateSettings == null) {
      serverDateSettings = ValueConverter.FACTORY.create();
      serverDateSettings.setUseGmtForDates(getBooleanProperty("UseGMTForDates", false));
      serverDateSettings.setGmtOnRead(getBooleanProperty("convertdatetimetogmt", false));
      serverDateSettings.setReportsGmtTime(getBooleanProperty("ReportsGMTTime", true));
      // The formats array always has one element, which is null when the property is unset.
      serverDateSettings.setPreferredFormats(new String[] {getProperty("PreferredDateFormats")});

      if (!StringUtils.isEmpty(getProperty("SourceDatetimeStringFormat"))) {
        serverDateSettings.setDateTimeFormat(getProperty("SourceDatetimeStringFormat"));
      }
      else {
        serverDateSettings.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
      }
      serverDateSettings.setDateFormat("yyyy-MM-dd");

      serverDateSettings.setReplaceInvalidDates(getBooleanProperty("replaceinvaliddateswithnull",
          false));
      serverDateSettings.setReplaceInvalidValues(getBooleanProperty(
          "ReplaceInvalidValuesWithNull", false));
      serverDateSettings.setMode(ValueConverter.Mode.Server);
      serverDateSettings.setDefaultTimestampScale(getIntProperty("defaulttimestampscale", 3));
      serverDateSettings.setEmptyDateValue(StringUtils.defaultIfEmpty(getProperty("EmptyDateValue"), null));
    }

    return serverDateSettings;
  }
  public ValueConverter getTargetDateConverter(){
    if (defaultDateSettings == null) {
      defaultDateSettings = ValueConverter.FACTORY.create();
    }
    return defaultDateSettings;
  }

  /**
   * A value that is missing or cannot be parsed yields the default.
   */
  public boolean getBooleanProperty(String propertyName, boolean defaultVal) {
    try {
      return StringUtils.toBoolean(getProperty(propertyName), defaultVal);
    }
    catch (Exception ex) {
      return defaultVal;
    }
  }

  public int getIntProperty(String propertyName, int defaultVal) {
    try {
      return StringUtils.toInt(getProperty(propertyName), defaultVal);
    }
    catch (Exception ex) {
      return defaultVal;
    }
  }
  private void initDateTimeSettings(){

    if (clientDateSettings == null) {
      clientDateSettings = ValueConverter.FACTORY.create();
      clientDateSettings.setUseGmtForDates(getBooleanProperty("UseGMTForDates", false));
      // Both flags are driven by convertdatetimetogmt, unlike the server converter, which reads
      // ReportsGMTTime.
      clientDateSettings.setReportsGmtTime(getBooleanProperty("convertdatetimetogmt", false));
      clientDateSettings.setGmtOnRead(getBooleanProperty("convertdatetimetogmt", false));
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
      clientDateSettings.setBooleanAsBit(getBooleanProperty("BooleanAsBit", false));
    }
  }

  public Object getConfigObject(ConnectionProperty2 property){
    throw new RuntimeException("Not implemented");
  }
  public String getConfigString(ConnectionProperty2 property, String defaultVal){
    throw new RuntimeException("Not implemented");
  }
  public String[] getConfigStrings(ConnectionProperty2 property, String[] defaultVal){
    throw new RuntimeException("Not implemented");
  }
  /**
   * Always returns the caller's default.
   */
  public boolean getConfigBoolean(ConnectionProperty2 property, boolean defaultVal){
    return defaultVal;
  }
  public int getConfigInt(ConnectionProperty2 property, int defaultVal){
    throw new RuntimeException("Not implemented");
  }
  public String getVersion(){ throw new RuntimeException("Not implemented");}

    public Scheduler getScheduler() {
      throw new RuntimeException("Not implemented");
    }
}
