package LorbeVel;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * DataSession holds the settings, properties, connection and storage provider
 * used to execute a request.
 */
public class DataSession {

  // Debug statics
  public static boolean debugEnabled = false;

  // The core connection object
  private final Connection2 connection;
  // the core query configuration settings/properties
  private final ConfigSession settings;
  /**
   * Always the config of the merged settings built in the constructor, so it also carries the
   * incoming config values.
   */
  private final Parameters properties;
  private final StorageProvider authMode;

  // The charset that the file contents use
  private final String charset;
  private final boolean overrideCharset;

  // Cancellation token
  private CancelToken cancellationToken;

  // The value of the MaxThreads connection property
  private int maxThreads;

  // The full URI for the request
  private final String uri;
  private final HashMap<String,String> connectionParams;
  // the extracted 'internal absolute path' value when URI refers to a local
  // OS path
  private final String internalPath;



  private CharSink listener;
  private ByteSink dataHandler;
  private BinaryStream eventHandler;
  private final RowWriter dataSource;





  public DataSession(ConfigSession settings, Parameters properties)
      throws ODataException {
    this(settings, properties, properties.getValue("URI"));
  }

  public DataSession(ConfigSession in, Parameters properties, String uri)
    throws ODataException {
    // Settings must be built first: properties, cancellation and connection are all read from the
    // merged copy, not from the incoming config.
    this.settings = buildSettings(in, properties);
    this.properties = settings.getConfig();
    this.cancellationToken = (CancelToken)settings.getObject("cancellation");
    this.connection = (Connection2) settings.getObject("connection");

    // Falls back to 5 when MaxThreads is unset or not an integer.
    this.maxThreads = StringUtils.toInt(connection.getProperty("MaxThreads"), 5);

    // Created before the URI is resolved, so a data source failure is raised before any storage
    // type lookup.
    dataSource = createSource(this.properties, connection.getLogger());

    this.charset = StringUtils.orDefault(this.properties.getValue("charset"), "utf-8");
    this.overrideCharset = StringUtils.toBoolean(this.properties.getValue("OverrideCharset"), false);

    // resolve the URI/scheme
    this.authMode = StorageTypes.storageTypeFromUri(uri, connection);

    //read the connection parameters into a local variable for easier access
    this.connectionParams = authMode.getMetadata(uri);
    // Empty string when the provider metadata has no internal path, so getInternalPath never
    // returns null.
    this.internalPath = StringUtils.orDefault(
        this.connectionParams.get("cdata_internal_absolute_path"), "");

    // after parsing off the connection meta params, get the actual URI value
    this.uri = (authMode == SchemeType.LOCAL_FILE) ? internalPath : uri;

    // handle Azure-specific connection parameters
    applyAzureAuth();
  }

  /**
   * Builds a read-only copy of the incoming config with the given properties merged in; the
   * incoming config is left unchanged.
   */
  private static ConfigSession buildSettings(ConfigSession in, Parameters props)
    throws ODataException {

    // Duplicate the incomming config
    CallContext2 ocontext = ((OperationContext)in).getContext();
    CallContext2 ncontext = ocontext.duplicate(ocontext.getScope(), null, null, null);

    // do an inplace merge of the remaining params
    AttributeItem configElement = new AttributeItem();
    // Made read-only (hash based) before the merge: switching an item's kind afterwards would
    // throw away the values copied in.
    configElement.setHashBased(true);
    // Incoming config is copied first and the request properties second, so the request values
    // come after it in the merged element.
    copyProperties(configElement, in.getConfig());
    copyProperties(configElement, props);

    ncontext.setInput(configElement);

    OperationContext merged = new OperationContext(ncontext);
    // The copy is the session's own: release() adds the connection's storage settings to it
    ((FeedItemWrapper) merged.getConfig()).setWritable(true);
    return merged;
  }


  private static void copyProperties(AttributeItem to, Parameters from)
      throws ODataException {

    // A null parameter set adds nothing.
    if (from == null) { return; }

    if (from.isReadOnly()) {
      Enumeration en = StringUtils.enumerateKeys(from.getMap());
      while (en.hasMoreElements()) {
        String key = (String)en.nextElement();
        String val = from.getValue(key);
        to.addAttribute(key, val);
      }
    }
    else {
      String[] keys = from.getNames();
      for (String key : keys) {
        int size = from.getPropertyCount(key);
        for (int i = 0; i < size; i++) {
          // Repeated values get numbered names: the first keeps the bare key, later ones become
          // "key#2", "key#3", and so on.
          String pname = (i == 0) ? "" : "#"+(i + 1);
          String value = from.getPropertyAt(key, i);
          to.addAttribute(key + pname, value);
        }
      }
    }
  }


  /**
   * Creates the data source from the given configuration; a failure is
   * reported to the logger before it is rethrown.
   */
  private static RowWriter createSource(Parameters config, Logger4 pool)
    throws ODataException {

    try {
      return SslValidatorSupport.createValidator(config);
    } catch (Exception ionly) {
      SslValidatorSupport.reportInitFailure(pool, ionly);
      throw ErrorFactory2.wrap((Throwable) ionly);
    }
  }


  /**
   * Runs last in the constructor because it reads the resolved storage type and the connection
   * params map, and may write to both the params and the properties.
   */
  private void applyAzureAuth() throws ODataException {
    // handle any ADLGen2 params
    if (authMode == SchemeType.ABFS || authMode == SchemeType.ABFSS) {
      String account = connectionParams.get("ADLGen2Account");
      // An account given in the connection metadata takes precedence over the "account" property.
      if (StringUtils.isNullOrEmpty(account)) {
        account = this.properties.getValue("account");
        connectionParams.put("ADLGen2Account", account);
      }
      if (StringUtils.isNullOrEmpty(account)) {
        throw ErrorFactory3.configError(
            "The AzureAccount connection property is required for connecting to Azure Data Lake Gen2 storage.");
      }

      String cloudType = this.properties.getValue("AzureEnvironment");
      // ABFS maps to http and ABFSS to https; for example account "acme" with no environment
      // suffix change gives a host like "acme.dfs" plus the storage domain suffix.
      String protocol = (authMode == SchemeType.ABFS) ? "http" : "https";
      String domain = account + ".dfs" + CloudEndpoints.storageDomainSuffix(cloudType);
      UrlBuilder builder = new UrlBuilder().scheme(protocol).host(domain).complete();
      connectionParams.put("ADLGen2Domain", builder.toString());
    }

    // For Azure uris, if SAS, make sure to hide the "sig" parameter
    if (authMode == SchemeType.AZURE_BLOB ||
        authMode == SchemeType.AZURE_FILE ||
        authMode == SchemeType.ABFS || 
        authMode == SchemeType.ABFSS ) {

      // A SAS token set as a request property wins over one set on the connection.
      String token = StringUtils.orDefault(
        getProperty("AzureSharedAccessSignature"),
        getConnectionProperty("AzureSharedAccessSignature"));

      // if a SAS token is present, make sure we register it in sensitiveurlparams
      if (!StringUtils.isNullOrEmpty(token)) {
        // ensure the proper sensitive URL params are registered
        String sensitive = getProperty("sensitiveurlparams");
        // Appends to any existing list, so an existing "a" becomes "a,sig"; calling this twice
        // would add "sig" twice.
        sensitive = StringUtils.isNullOrEmpty(sensitive) ? "sig" : sensitive + ",sig";
        setProperty("sensitiveurlparams", sensitive);
      }
    }
  }





  /**
   * Opens the request through the storage provider with a default response
   * handler.
   *
   * @return A RequestHandler2 object
   */
  public RequestHandler2 execute()
      throws ODataException {

    return executeWith(new HttpResponseHandler2(this));
  }

  public RequestHandler2 executeWith(HttpResponseHandler2 defaultWebResponseHandler)
      throws ODataException {

    return authMode.open(this, defaultWebResponseHandler);
  }

  public void release() throws ODataException
  {
    // Despite its name, release hands the storage type, properties, connection and settings back
    // to the scheme context.
    PathUtils.prepareSchemeWithContext(authMode, properties, connection, settings);
  }




  public void setProperty(String name, String value) throws ODataException {
    properties.setValue(name, value);
  }

  public String getProperty(String name) throws ODataException {
    return properties.getValue(name);
  }

  public String getPropertyAt(String name, int i) throws ODataException {
    return properties.getPropertyAt(name, i);
  }

  public String getPropertyOrDefault(String name, String defaultValue)
      throws ODataException {

    String value = getProperty(name);
    return StringUtils.orDefault(value, defaultValue);
  }

  public int getPropertyCount(String name)
      throws ODataException {
    return properties.getPropertyCount(name);
  }

  public int getIntProperty(String name, int defaultValue)
      throws ODataException {
    String prop = properties.getValue(name);
    return StringUtils.toInt(prop, defaultValue);
  }

  public boolean getBooleanProperty(String name, boolean defaultValue)
      throws ODataException {
    String prop = properties.getValue(name);
    return StringUtils.toBoolean(prop, defaultValue);
  }

  public String getParam(String key) {
    return connectionParams.get(key);
  }

  public String getParamOrDefault(String name, String defaultValue) {
    return StringUtils.orDefault(getParam(name), defaultValue);
  }

  public String getConnectionProperty(String name) {
    return connection.getProperty(name);
  }

  public Connection2 getConnection() {
    return connection;
  }

  public String[] getParamNames() {
    return StringUtils.keyArray(connectionParams);
  }

  public String getUri() {
    return uri;
  }

  public String getCharset() {
    return charset;
  }

  public boolean isOverrideCharset() {
    return overrideCharset;
  }

  public StorageProvider getAuthMode() {
    return authMode;
  }

  public String getInternalPath() {
    return internalPath;
  }

  public CharSink getListener() {
    return listener;
  }

  public void setListener(CharSink listener) {
    this.listener = listener;
  }

  public ByteSink getDataHandler() {
    return dataHandler;
  }

  public BinaryStream getEventHandler() {
    return eventHandler;
  }

  public ConfigSession getSettings() {
    return this.settings;
  }

  public CancelToken getCancellation() {
    return this.cancellationToken;
  }

  public Parameters getProperties() {
    return this.properties;
  }

  public Logger4 getPool() {
    return connection.getLogger();
  }

  public RowWriter getDataSource() {
    return this.dataSource;
  }


  public static void debugLog(String msg) {
    if (!DataSession.debugEnabled) {
      return;
    }
    String time = DateTimeValue.now().format("HH:mm:ss.SSS");
    // Index 2 skips getStackTrace and debugLog itself, so the logged method is the caller of
    // debugLog.
    StackTraceElement ste = Thread.currentThread().getStackTrace()[2];
    String method = ste.getClassName() + "#" + ste.getMethodName();
    String[] params = new String[] {time, method, msg};
    System.out.println(StringUtils.format("{0} [{1}]\r\n\t>> {2}\n", params));
  }








} // END DataSession
