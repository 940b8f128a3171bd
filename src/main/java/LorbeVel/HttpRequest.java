package LorbeVel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Holds the settings of one HTTP request: URL, headers, auth, SSL, proxy, firewall, logging, retry
 * rules and internal config lines. Most are filled from ConnectionProperties by configure.
 */
public class HttpRequest {

   private List<String> configLines = new ArrayList<String>();
   private ArrayList<String> sensitiveUrlParams = new ArrayList<String>();
   private ArrayList<String> sensitiveResponseAttributes = new ArrayList<String>();
   private ArrayList<String> responseHeaderFilters = new ArrayList<String>();
   private ArrayList<String> textContentTypes = new ArrayList<String>();
   private ArrayList<String> xmlContentTypes = new ArrayList<String>();
   private InputStream inputStream = null;
   private OutputStream outputStream = null;
   private Hashtable requestHeaders = new Hashtable();
   private Hashtable<String, String> responseHeaders = new Hashtable<String, String>();
   private Hashtable<String, String> contentEncodings = new Hashtable<String, String>();
   private Logger2 logger;
   private RowWriter responseHandler;
   private CallLimiter callLimiter;
   private ResponseReader responseReader;
   private String accept = null;
   private String authorization = null;
   private String authScheme = null;
   private String encoding = "utf-8";
   private String contentEncoding = null;
   private String connectionPoolKey = null;
   private String connectionId = null;
   private String userQueryId = null;
   private String contentType = "application/x-www-form-urlencoded";
   private String httpVersion = null;
   private String ifModifiedSince = null;
   private String kerberosSpn = null;
   private String kerberosRealm = null;
   private String kerberosKdc = null;
   private String kerberosServiceRealm = null;
   private String kerberosServiceKdc = null;
   private String kerberosToken = null;
   private String kerberosTicketCache = null;
   private String kerberosKeytabFile = null;
   private String kerberosEncryptionTypes = null;
   private boolean kerberosUseTcp = true;
   private boolean kerberosCNameLookup = false;
   private boolean metricsEnabled;
   private boolean soapRequest;

   private boolean logRequestHiddenFlag = false;
   private String localHost = null;
   private String localFile = null;
   private String password = null;
   private String referer = null;
   private String sslCert = null;
   private String sslClientCert = null;
   private String sslClientCertPassword = null;
   private String sslClientCertSubject = null;
   private String sslClientCertType = null;
   private int verbosityLevel = -1;

   private String logFile = null;
   protected String url = null;
   private boolean inputStreamSet = false;
   private String method = "POST";
   private String username = null;
   private String userAgent = null;
   private int maxRedirects = 1;
   private boolean useKeepAlive = true;
   private boolean followRedirectsFlag = true;
   private int timeout = 60;
   private int retryCount = -1;
   private int transferDataLimit = 102400;
   private int inBufferSize = 262144;
   private boolean encodingSensitivePostData = false;
   private boolean encodingSensitiveAttributes = false;
   private boolean logRequestHidden = false;
   private boolean logResponseHidden = false;
   private boolean useNtlmV1 = false;
   private boolean allowGetWithPostData = false;
   private int verbosity = -1;
   private String testFile = null;
   private boolean testFileIsByteData = false;
   private GeneratedFile generatedTestFile = null;

   private String errorMessageEncoding = null;
   private Vector<String> errorCodePaths = new Vector();
   private Vector<String> errorMessagePaths = new Vector();
   private Vector<RetryRule> errorRetryRules = new Vector();
   private String[] platformErrors = new String[0];
   private boolean retryOnCommonError = true;
   private int[] retryStatusCodes = new int[0];
   private int[] keyNotFoundStatusCodes = new int[0];

   private String proxyServer = null;
   private String proxyAuto = "false";
   private int proxyPort = -1;
   private String proxyUser = null;
   private String proxyPassword = null;
   private String proxyAuthScheme = null;
   private String proxyAuthToken = null;
   private String proxySslType = "auto";
   private String proxyExceptions = null;

   private String firewallPassword = null;
   private int firewallPort = 0;
   private String firewallServer = null;
   private String firewallType = null;
   private String firewallUser = null;

   /**
    * Configures at once. The limiter may be null, as the two-argument form passes.
    */
   public HttpRequest(Parameters props, Logger2 logger, CallLimiter limiter) throws ODataException {
      configure(props, logger, limiter);
   }

   public HttpRequest(Parameters props, Logger2 logger) throws ODataException {
      configure(props, logger, null);
   }

   /**
    * Leaves every field at its default until configure or the setters are called.
    */
   public HttpRequest() {
   }

   public void configure(Parameters props, Logger2 logger) throws ODataException
   {
      configure(props, logger, null);
   }

   /**
    * Fills every setting from the connection properties and wraps any failure via
    * ExceptionWrapper. The order matters: applyAuthSettings sets authScheme before
    * applyLoggingSettings reads it. A URL already set on this object is left as it is.
    */
   public void configure(Parameters props, Logger2 logger, CallLimiter limiter)
      throws ODataException
   {
      try {
         useKeepAlive = StringUtils.toBoolean(props.getProperty("usehttpkeepalive"), true);
         // A URL set earlier, by setUrl or a subclass, wins over the "url" property. A null or
         // empty property leaves url unset.
         if (this.url == null) {
            String url = getValidatedUrl(props);
            if ((url != null) && (url.length() > 0))
               setUrl(url);
         }
      
         connectionPoolKey = props.getProperty("connectionpoolkey");
         setUserAgent(props.getProperty("useragent"));

         applyHeadersAndCookies(props);
         applySslSettings(props);
         applyAuthSettings(props);
         setLogger(logger);

         applyLoggingSettings(props);
         applyRequestSettings(props);

         setTimeout(StringUtils.toInt(props.getProperty("timeout"), timeout));

         applyProxySettings(props);
         applyFirewallSettings(props);
         applyInternalConfig(props);
         setCallLimiter(limiter);
      } catch (Exception ex) {
         throw ExceptionWrapper.wrap(ex);
      }
   }

   private String getValidatedUrl(Parameters props) throws ConnectorException {
      String url = props.getProperty("url");
      if ((url != null) && 
         (!url.toLowerCase().startsWith("http://")) && (!url.toLowerCase().startsWith("https://")))
      {
         throw Messages.newException("The url must begin with http:// or https://");
      }
      return url;
   }

   private void applyHeadersAndCookies(Parameters props)
      throws ConnectorException
   {
      // Names and values are paired by index, and only up to the shorter list. With 3 names and 2
      // values, 2 headers are added and the third name is dropped. A duplicate name keeps the last
      // value.
      if (props.getPropertyCount("header:name") > 0) {
         int headerSize = Math.min(props.getPropertyCount("header:name"), props
            .getPropertyCount("header:value"));

         for (int i = 0; i < headerSize; i++) {
            String headerName = props.getPropertyAt("header:name", i);
            String headerValue = props.getPropertyAt("header:value", i);
            addRequestHeader(headerName, headerValue);
         }
      }
      // The loop runs to the larger of the two counts. With 2 names and 3 values it makes 3 calls
      // for each key.
      int cookieSize = Math.max(props.getPropertyCount("cookiename"), props
         .getPropertyCount("cookievalue"));

      for (int i = 0; i < cookieSize; i++) {
         String cookieName = props.getPropertyAt("cookiename", i);
         String cookieValue = props.getPropertyAt("cookievalue", i);
         addResponseHeader(cookieName, cookieValue);
      }
   }

   private void applySslSettings(Parameters props) throws ConnectorException
   {
      setSslCert(props.getProperty("sslcert"));
      setLocalHost(props.getProperty("localhost"));
      setSslClientCert(props.getProperty("SSLClientCert"));
      setSslClientCertPassword(props.getProperty("SSLClientCertPassword"));
      // An empty or missing subject becomes "*".
      setSslClientCertSubject(StringUtils.isEmpty(props
         .getProperty("SSLClientCertSubject")) ? "*" : props
         .getProperty("SSLClientCertSubject"));
      setSslClientCertType(props.getProperty("SSLClientCertType"));

      try
      {
         // A null validator becomes DefaultRowWriter.INSTANCE in setResponseHandler. Any failure
         // is rethrown with a trust store message.
         setResponseHandler(SslValidatorSupport.createValidator(props));
      } catch (Exception ex) {
         throw ExceptionWrapper.wrapWithMessage(ex, Messages.format("Could not initialize platform trust store. Error: {0}", new Object[] { 
            StringUtils.errorMessage(ex) }));
      }

      // An empty property keeps the form-urlencoded default rather than clearing it.
      if (!StringUtils.isEmpty(props.getProperty("contenttype"))) {
         setContentType(props.getProperty("contenttype"));
      }

      setHttpVersion(props.getProperty("httpversion"));
      setTransferDataLimit(props.getProperty("TransferDataLimit"));
      setIfModifiedSince(props.getProperty("ifmodifiedsince"));
      // "True" means 1 redirect and "False" means 0. A missing or unparsable value keeps the
      // current maxRedirects, which starts at 1.
      setMaxRedirects(parseFollowRedirects(props.getProperty("followredirects")));
      setAccept(props.getProperty("accept"));
      setReferer(props.getProperty("referer"));
      setLocalFile(props.getProperty("localfile"));
      setContentEncoding(props.getProperty("contentencoding"));
      // A missing or unparsable size keeps the current value, which starts at 262144.
      setInBufferSize(StringUtils.toInt(props.getProperty("HttpInBufferSize"), inBufferSize));
      setAllowGetWithPostData(StringUtils.toBoolean(props.getProperty("AllowGETwithPostData"), allowGetWithPostData));

      // These types are stored lowercased as "binary", so isTextContentEncoding returns false for
      // them.
      String[] binaryTypes = new String[] { 
         "application/x-protobuf", 
         "application/grpc", 
         "application/vnd.openxmlformats-officedocument.wordprocessingml.document", 
         "application/vnd.openxmlformats-officedocument.spreadsheetml.document", 
         "application/vnd.openxmlformats-officedocument.presentationml.document", 
         "application/octet-stream", 
         "application/x-thrift", 
         "application/zip", 
         "application/x-zip-compressed", 
         "application/x-gzip", 
         "application/x-tar" };

         setMetricsEnabled(StringUtils.toBoolean(props.getProperty("EnableHttpRequestMetrics"), false));

         String[] binaryTypes1 = binaryTypes;
         for (String binaryType : binaryTypes1)
            addBinaryContentEncoding(binaryType);
   }

   private void applyAuthSettings(Parameters props)
      throws ConnectorException
   {
      setUsername(props.getProperty("user"));
      setPassword(props.getProperty("password"));
      setAuthScheme(props.getProperty("authscheme"));
      setUseNtlmV1(StringUtils.toBoolean(props.getProperty("usentlmv1"), false));
      // With a test file set, the authentication property is ignored and a Basic header is built
      // from user and password. For example, "u" and "p" give "Basic " plus the Base64 of "u:p".
      if (!StringUtils.isEmpty(props.getProperty("__httptestfile")))
      {
         setAuthorization("Basic " + StringUtils.toBase64(props
            .getProperty("user") + ":" + props.getProperty("password")));
      } else {
         setAuthorization(props.getProperty("authentication"));
      }

      applyKerberosSettings(props);
   }

   public void applyKerberosSettings(Parameters props)
      throws ConnectorException
   {
      setKerberosSpn(props.getProperty("kerberosspn"));
      setKerberosRealm(props.getProperty("kerberosrealm"));
      setKerberosKdc(props.getProperty("kerberoskdc"));
      setKerberosServiceRealm(props.getProperty("kerberosservicerealm"));
      setKerberosServiceKdc(props.getProperty("kerberosservicekdc"));
      setKerberosToken(props.getProperty("kerberostoken"));
      setKerberosTicketCache(props.getProperty("kerberosTicketCache"));
      setKerberosKeytabFile(props.getProperty("kerberosKeytabFile"));
      setKerberosEncryptionTypes(props.getProperty("kerberosEncryptionTypes"));
      // Kerberos over TCP defaults to true and CNAME lookup to false when the properties are
      // absent.
      setKerberosUseTcp(StringUtils.parseBoolean(props.getProperty("kerberosUseTCP"), true));
      setKerberosCNameLookup(StringUtils.parseBoolean(props.getProperty("KerberosCNameLookup"), false));
   }

   private void applyLoggingSettings(Parameters props)
      throws ConnectorException
   {
      // Every logging setting, including logfile and connectionid, is read only when verbosity is
      // non-empty. Otherwise all of them keep their defaults.
      if (!StringUtils.isEmpty(props.getProperty("verbosity"))) {
         setLogFile(props.getProperty("logfile"));
         setVerbosity(props.getProperty("verbosity"));
         setLogRequestHidden(StringUtils.toBoolean(props
            .getProperty("hidingrequest"), false));
         setLogResponseHidden(StringUtils.toBoolean(props
            .getProperty("hidingresponse"), false));
         setConnectionId(props.getProperty("connectionid"));
         setUserQueryId(props.getProperty("userqueryid"));

         String sensitiveUrl = props.getProperty("sensitiveurlparams");
         if (!StringUtils.isEmpty(sensitiveUrl)) {
            setSensitiveUrlParams(sensitiveUrl);
            // This depends on applyAuthSettings having run first. "Authorization" is appended
            // after the split, so a later setSensitiveUrlParams call replaces the list without it.
            if ((authScheme != null) && 
               (StringUtils.equalsIgnoreCase(authScheme, "basic"))) {
               sensitiveUrlParams.add("Authorization");
            }
         }

         String sensitiveResponse = props.getProperty("sensitiveresponseattributes");
         if (!StringUtils.isEmpty(sensitiveResponse))
            setSensitiveResponseAttributes(sensitiveResponse);
      }
   }

   private void applyRequestSettings(Parameters props)
      throws ConnectorException
   {
      // A file that opens also sets inputStreamSet. A failure to open it is rethrown wrapped.
      if (!StringUtils.isEmpty(props.getProperty("attachfile"))) {
         setInputFile(props.getProperty("attachfile"));
      }

      if (!StringUtils.isEmpty(props.getProperty("charset"))) {
         setEncoding(props.getProperty("charset"));
      }
      if (!StringUtils.isEmpty(props.getProperty("retryoncommonerror"))) {
         setRetryOnCommonError(StringUtils.toBoolean(props
            .getProperty("retryoncommonerror"), true));
      }
      // Replaces any earlier platformErrors array with a fresh copy of the split list.
      if (!StringUtils.isEmpty(props.getProperty("platformerrors"))) {
         String[] errors = StringUtils.splitList(props.getProperty("platformerrors"), true);
         platformErrors = new String[errors.length];
         for (int i = 0; i < platformErrors.length; i++) {
            platformErrors[i] = errors[i];
         }

      }

      applyRetrySettings(props);
      if (!StringUtils.isEmpty(props.getProperty("encodingsensitiveattributes"))) {
         setEncodingSensitiveAttributes(StringUtils.toBoolean(props
            .getProperty("encodingsensitiveattributes"), false));
      }

      if (!StringUtils.isEmpty(props.getProperty("encodingsensitivepostdata"))) {
         setEncodingSensitivePostData(StringUtils.toBoolean(props
            .getProperty("encodingsensitivepostdata"), false));
      }

      // Read even when the property is absent, so testFile may become null here.
      testFile = props.getProperty("__httptestfile");
      testFileIsByteData = StringUtils.toBoolean(props.getProperty("__httpTestFileIsByteData"), testFileIsByteData);

      String genTestFile = props.getProperty("__genhttptestfile");
      String genTestFileParams = props.getProperty("__genhttptestfileparams");
      String genTestFileStreamDir = props.getProperty("__genhttptestfilestreamdir");

      // A generated test file is created only when its name is given. The params and stream dir
      // may be null.
      if (!StringUtils.isEmpty(genTestFile))
         generatedTestFile = GeneratedFile.create(genTestFile, genTestFileStreamDir, genTestFileParams);
   }

   private void applyProxySettings(Parameters props)
      throws ConnectorException
   {
      setProxyServer(props.getProperty("proxy_server"));

      // An absent proxy_auto becomes null, replacing the "false" default.
      proxyAuto = props.getProperty("proxy_auto");
      // An absent or unparsable port becomes 0, not the field default of -1.
      proxyPort = StringUtils.toInt(props.getProperty("proxy_port"), 0);
      proxyUser = props.getProperty("proxy_user");
      proxyPassword = props.getProperty("proxy_password");
      // The SSL type stays "auto" unless a value is given.
      if (props.getProperty("proxy_ssltype") != null) {
         proxySslType = props.getProperty("proxy_ssltype");
      }

      proxyAuthToken = props.getProperty("proxy_authtoken");
      proxyAuthScheme = props.getProperty("proxy_authscheme");
      proxyExceptions = props.getProperty("proxy_exceptions");
   }

   private void applyFirewallSettings(Parameters props) throws ConnectorException
   {
      firewallServer = props.getProperty("firewall_server");
      firewallPort = StringUtils.toInt(props.getProperty("firewall_port"), 0);
      firewallUser = props.getProperty("firewall_user");
      firewallPassword = props.getProperty("firewall_password");
      // firewallType is never null after configure; an absent value becomes "".
      firewallType = StringUtils.valueOrDefault(props.getProperty("firewall_type"), "");
   }

   private void applyInternalConfig(Parameters props) throws ConnectorException {
      // Lines are added in property order and are never deduplicated, so repeated configure calls
      // keep appending.
      if (props.getPropertyCount("internalconfig") > 0) {
         int internalConfigSize = props.getPropertyCount("internalconfig");

         for (int i = 0; i < internalConfigSize; i++) {
            String internalConfigName = props.getPropertyAt("internalconfig", i);
            addConfigLine(internalConfigName);
         }
      }

      String recordToFile = props.getProperty("recordtofile");
      if (!StringUtils.isEmpty(recordToFile))
         addConfigLine("RecordToFile=\"" + recordToFile + "\"");
         // At most one security API line is added, and the internal one takes precedence.
         if (StringUtils.toBoolean(props.getProperty("UseInternalSecurityAPI"), false)) {
            addConfigLine("UseInternalSecurityAPI=true");
         } else if (StringUtils.toBoolean(props.getProperty("UseManagedSecurityAPI"), false)) {
            addConfigLine("UseManagedSecurityAPI=true");
         }
         if (StringUtils.toBoolean(props.getProperty("UsePlatformHTTP"), false))
            addConfigLine("UsePlatformHTTPClient=true");
            // This runs whatever UsePlatformHTTP holds; the if above covers only the single line
            // after it. An SSLEnabledProtocols line is always added, either the given value or the
            // fixed default.
            if (!StringUtils.isEmpty(props.getProperty("SSLEnabledProtocols")))
               addConfigLine("SSLEnabledProtocols=" + props.getProperty("SSLEnabledProtocols"));
            else
               addConfigLine("SSLEnabledProtocols=16320");
               if (StringUtils.toBoolean(props.getProperty("PreAuthenticate"), false)) {
                  addConfigLine("PreAuthenticate=true");
               }
               // Written only when given. The value is normalized to true or false, and an
               // unparsable one becomes true.
               if (!StringUtils.isEmpty(props.getProperty("PostDataAfterNegotiate"))) {
                  addConfigLine("PostDataAfterNegotiate=" + 
                     StringUtils.toBoolean(props.getProperty("PostDataAfterNegotiate"), true));
               }
               // Always written, true unless the property parses as false.
               addConfigLine("AlwaysFireStartTransfer=" + 
                  StringUtils.toBoolean(props.getProperty("AlwaysFireStartTransfer"), true));
   }

   private void setCallLimiter(CallLimiter callLimiter) {
      this.callLimiter = callLimiter;
   }

   public String getAccept() {
      return accept;
   }

   public void setAccept(String accept) {
      this.accept = accept;
   }

   public InputStream getInputStream() {
      return inputStream;
   }

   /**
    * An open failure is rethrown with a generic message, and the stream is left unchanged.
    */
   public void setInputFile(String file) throws ConnectorException
   {
      try {
         setInputStream(new FileInputStream(file));
      } catch (Exception ex) {
         throw ExceptionWrapper.wrapWithMessage(ex, Messages.format("Unable to open the file."));
      }
   }

   /**
    * A null stream is ignored. The earlier stream and the inputStreamSet flag stay as they were.
    */
   public void setInputStream(InputStream inputStream) throws ConnectorException {
      if (inputStream != null) {
         this.inputStream = inputStream;
         inputStreamSet = true;
      }
   }

   public String getAuthScheme() {
      return authScheme;
   }

   public void setAuthScheme(String authScheme) {
      this.authScheme = authScheme;
   }

   public String getAuthorization() {
      return authorization;
   }

   public void setAuthorization(String authorization) {
      this.authorization = authorization;
   }

   public String getEncoding() {
      return encoding;
   }

   public void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   public Hashtable<String, String> getResponseHeaders() {
      return responseHeaders;
   }

   public void addResponseHeader(String key, String value) {
      responseHeaders.put(key, value);
   }

   /**
    * Keys are lowercased so lookups in isTextContentEncoding ignore case. A second call for the
    * same type overwrites the first.
    */
   public void addBinaryContentEncoding(String contentType) {
      contentEncodings.put(contentType.toLowerCase(), "binary");
   }

   // Content types that are not registered are treated as text.
   public boolean isTextContentEncoding(String contentType) {
      if (StringUtils.isEmpty(contentType)) {
         return true;
      }
      // Parameters after ';' are stripped. For example, "Application/Zip; charset=x" is looked up
      // as "application/zip" and returns false.
      contentType = contentType.toLowerCase();

      String[] attrs = StringUtils.split(contentType, true, ";");
      contentType = attrs[0];

      // Only entries mapped to "text" return true. Any other registered value, such as "binary",
      // returns false.
      if (contentEncodings.containsKey(contentType)) {
         String enc = contentEncodings.get(contentType);
         return enc.equals("text");
      }

      return true;
   }

   public List<String> getConfigLines()
   {
      return configLines;
   }

   public void addConfigLine(String configLine) {
      configLines.add(configLine);
   }

   /**
    * True when either security API line is present, matched whole and without regard to case.
    */
   public boolean hasSecurityApiSetting() {
      for (String line : configLines) {
         if (StringUtils.equalsIgnoreCase(line, "UseInternalSecurityAPI=true"))
            return true;
         if (StringUtils.equalsIgnoreCase(line, "UseManagedSecurityAPI=true")) {
            return true;
         }
      }

      return false;
   }

   public boolean containsConfigLine(String line) {
      for (String curLine : configLines) {
         if (StringUtils.equalsIgnoreCase(curLine, line))
            return true;
      }
      return false;
   }

   public String getConnectionId()
   {
      return connectionId;
   }

   public void setConnectionId(String connectionId) {
      this.connectionId = connectionId;
   }

   public String getUserQueryId() {
      return userQueryId;
   }

   public void setUserQueryId(String userQueryId) {
      this.userQueryId = userQueryId;
   }

   public String getConnectionPoolKey() {
      return connectionPoolKey;
   }

   public void setConnectionPoolKey(String connectionPoolKey)
   {
      this.connectionPoolKey = connectionPoolKey;
   }

   public String getContentEncoding() {
      return contentEncoding;
   }

   public void setContentEncoding(String contentEncoding) {
      this.contentEncoding = contentEncoding;
   }

   public String getContentType() {
      return contentType;
   }

   public void setContentType(String contentType) {
      this.contentType = contentType;
   }

   public String getMethod() {
      return method;
   }

   public void setMethod(String method) {
      this.method = method;
   }

   public boolean isEncodingSensitivePostData()
   {
      return encodingSensitivePostData;
   }

   public void setEncodingSensitivePostData(boolean encodingSensitivePostData) {
      this.encodingSensitivePostData = encodingSensitivePostData;
   }

   public void setEncodingSensitiveAttributes(boolean encodingSensitiveAttributes) {
      this.encodingSensitiveAttributes = encodingSensitiveAttributes;
   }

   public boolean isEncodingSensitiveAttributes()
   {
      return encodingSensitiveAttributes;
   }

   /**
    * Reads retry and error-path settings. Status-code arrays are replaced, but code paths, message
    * paths and retry rules are appended, so calling this twice doubles them.
    */
   public void applyRetrySettings(Parameters props) throws ODataException {
      if (!StringUtils.isEmpty(props.getProperty("retrystatuscodes"))) {
         String[] retryCodeStrings = StringUtils.splitList(props.getProperty("retrystatuscodes"), true);
         retryStatusCodes = new int[retryCodeStrings.length];
         for (int i = 0; i < retryCodeStrings.length; i++) {
            // Each comma-separated entry becomes one int. For example, "429, 503" gives {429,
            // 503}.
            retryStatusCodes[i] = StringUtils.parseInt(retryCodeStrings[i]);
         }
      }
      if (!StringUtils.isEmpty(props.getProperty("keynotfoundstatuscodes"))) {
         String[] numCodeStrings = StringUtils.splitList(props.getProperty("keynotfoundstatuscodes"), true);
         keyNotFoundStatusCodes = new int[numCodeStrings.length];
         for (int i = 0; i < numCodeStrings.length; i++) {
            keyNotFoundStatusCodes[i] = StringUtils.parseInt(numCodeStrings[i]);
         }
      }
      if (!StringUtils.isEmpty(props.getProperty("errormessageencoding"))) {
         setErrorMessageEncoding(props.getProperty("errormessageencoding"));
      }
      int codePathCount = props.getPropertyCount("errorcodepath");
      if (codePathCount > 0) {
         for (int i = 0; i < codePathCount; i++) {
            errorCodePaths.add(props.getPropertyAt("errorcodepath", i));
         }

      }

      int messagePathCount = props.getPropertyCount("errormessagepath");
      if (messagePathCount > 0) {
         for (int i = 0; i < messagePathCount; i++) {
            errorMessagePaths.add(props.getPropertyAt("errormessagepath", i));
         }

      }

      int retryPathCount = props.getPropertyCount("errorretrypath");
      RetryRule errorRetryRule;
      if (retryPathCount > 0) {
         String retryMatch = props.getProperty("retrymatch");
         // One rule is made for each errorretrypath. Its value, max retries and wait time are read
         // at the same index. Every rule shares the single retrymatch.
         for (int i = 0; i < retryPathCount; i++) {
            errorRetryRule = new RetryRule();
            errorRetryRule.setPath(props.getPropertyAt("errorretrypath", i));
            errorRetryRule.setValue(props.getPropertyAt("errorretryvalue", i));

            // Max retries and wait time are set only when a value exists at this index. An
            // unparsable value becomes -1.
            if (props.getPropertyCount("errormaxreqretries") > i) {
               errorRetryRule.setMaxRetries(StringUtils.toInt(props
                  .getPropertyAt("errormaxreqretries", i), -1));
            }

            if (props.getPropertyCount("errorretrywaittime") > i) {
               errorRetryRule.setWaitTime(StringUtils.toInt(props
                  .getPropertyAt("errorretrywaittime", i), -1));
            }

            errorRetryRule.setMatch(retryMatch);
            errorRetryRules.add(errorRetryRule);
         }
      }
   }

   /**
    * Does the same as applyRetrySettings, but from a map of string arrays. Absent keys leave the
    * current settings alone. Lists are appended, and status codes are replaced.
    */
   public void applyRetryMap(Hashtable<String, String[]> rules)
      throws ConnectorException
   {
      String[] statusCodes = rules.get("retrystatuscodes");
      int i;
      if (statusCodes != null) {
         retryStatusCodes = new int[statusCodes.length];
         for (i = 0; i < statusCodes.length; i++) {
            retryStatusCodes[i] = StringUtils.parseInt(statusCodes[i]);
         }
      }

      String[] errorEncoding = rules.get("errormessageencoding");
      if ((errorEncoding != null) && (rules.size() > 0)) {
         // Only the first value of errormessageencoding is used.
         setErrorMessageEncoding(errorEncoding[0]);
      }

      String[] errorPaths = rules.get("errorcodepath");
      if (errorPaths != null) {
         for (i = 0; i < errorPaths.length; i++) {
            errorCodePaths.add(errorPaths[i]);
         }

      }

      String[] messagePaths = rules.get("errormessagepath");
      if (messagePaths != null) {
         for (i = 0; i < messagePaths.length; i++) {
            errorMessagePaths.add(messagePaths[i]);
         }

      }

      String[] retryPaths = rules.get("errorretrypath");
      RetryRule errorRetryRule;
      String[] retryValues;
      String[] maxRetries;
      String[] waitTimes;
      if ((retryPaths != null) && (retryPaths.length > 0)) {
         String retryMatch = null;
         String[] temp = rules.get("retrymatch");

         if ((temp != null) && (temp.length > 0)) {
            retryMatch = temp[0];
         }
         // errorretryvalue must have at least as many entries as errorretrypath, since it is
         // indexed without a length check.
         retryValues = rules.get("errorretryvalue");
         maxRetries = rules.get("errormaxreqretries");
         waitTimes = rules.get("errorretrywaittime");

         for (i = 0; i < retryPaths.length; i++) {
            errorRetryRule = new RetryRule();
            errorRetryRule.setPath(retryPaths[i]);
            errorRetryRule.setValue(retryValues[i]);

            // Shorter maxRetries or waitTimes arrays leave the later rules with the RetryRule
            // defaults.
            if ((maxRetries != null) && (maxRetries.length > i)) {
               errorRetryRule.setMaxRetries(StringUtils.toInt(maxRetries[i], -1));
            }
            if ((waitTimes != null) && (waitTimes.length > i)) {
               errorRetryRule.setWaitTime(StringUtils.toInt(waitTimes[i], -1));
            }

            errorRetryRule.setMatch(retryMatch);
            errorRetryRules.add(errorRetryRule);
         }
      }
   }

   public void addErrorCodePath(String errorCodePath) {
      errorCodePaths.add(errorCodePath);
   }

   public void addErrorMessagePath(String errorMessagePath) {
      errorMessagePaths.add(errorMessagePath);
   }

   public Vector<String> getErrorCodePaths() {
      return errorCodePaths;
   }

   public String getErrorMessageEncoding() {
      return errorMessageEncoding;
   }

   public void setErrorMessageEncoding(String errorMessageEncoding) {
      this.errorMessageEncoding = errorMessageEncoding;
   }

   public Vector<String> getErrorMessagePaths() {
      return errorMessagePaths;
   }

   public String getFirewallPassword() {
      return firewallPassword;
   }

   public void setFirewallPassword(String firewallPassword) {
      this.firewallPassword = firewallPassword;
   }

   public int getFirewallPort() {
      return firewallPort;
   }

   public void setFirewallPort(int firewallPort) {
      this.firewallPort = firewallPort;
   }

   public String getFirewallServer() {
      return firewallServer;
   }

   public void setFirewallServer(String firewallServer) {
      this.firewallServer = firewallServer;
   }

   public String getFirewallType() {
      return firewallType;
   }

   public void setFirewallType(String firewallType) {
      this.firewallType = firewallType;
   }

   public String getFirewallUser() {
      return firewallUser;
   }

   public void setFirewallUser(String firewallUser) {
      this.firewallUser = firewallUser;
   }

   public Hashtable getRequestHeaders() {
      return requestHeaders;
   }

   /**
    * Works on a clone, so requestHeaders itself is never changed. Headers derived from fields
    * overwrite custom headers of the same name. contentEncoding is sent as Accept-Encoding.
    */
   public Hashtable getAllHeaders() {
      Hashtable headers = (Hashtable)requestHeaders.clone();
      if (!StringUtils.isEmpty(getAuthorization())) {
         headers.put("Authorization", getAuthorization());
      }
      if (!StringUtils.isEmpty(getUserAgent())) {
         headers.put("User-Agent", getUserAgent());
      }
      if (!StringUtils.isEmpty(getAccept())) {
         headers.put("Accept", getAccept());
      }
      if (!StringUtils.isEmpty(getContentEncoding())) {
         headers.put("Accept-Encoding", getContentEncoding());
      }
      // contentType starts as form-urlencoded, so Content-Type is present unless it is set to
      // empty or null.
      if (!StringUtils.isEmpty(getContentType())) {
         headers.put("Content-Type", getContentType());
      }
      if (!StringUtils.isEmpty(getIfModifiedSince())) {
         headers.put("If-Modified-Since", getIfModifiedSince());
      }

      if (!StringUtils.isEmpty(getReferer())) {
         headers.put("Referer", getReferer());
      }

      return headers;
   }

   public String getRequestHeader(String key) {
      if (requestHeaders.containsKey(key)) {
         return (String)requestHeaders.get(key);
      }
      return null;
   }

   public void addRequestHeader(String headerName, String headerValue)
   {
      requestHeaders.put(headerName, headerValue);
   }

   public int getMaxRedirects()
   {
      return maxRedirects;
   }

   public void setMaxRedirects(int maxRedirects)
      throws ODataException
   {
      this.maxRedirects = maxRedirects;
   }

   public boolean isLogRequestHidden() {
      return logRequestHidden;
   }

   public void setLogRequestHidden(boolean logRequestHidden) throws ConnectorException {
      this.logRequestHidden = logRequestHidden;
   }

   public boolean isLogResponseHidden() {
      return logResponseHidden;
   }

   public void setLogResponseHidden(boolean logResponseHidden) throws ConnectorException {
      this.logResponseHidden = logResponseHidden;
   }

   public String getTestFile() {
      return testFile;
   }

   public void setTestFile(String testFile) {
      this.testFile = testFile;
   }

   public boolean isTestFileIsByteData() {
      return testFileIsByteData;
   }

   public void setTestFileIsByteData(boolean testFileIsByteData) {
      this.testFileIsByteData = testFileIsByteData;
   }

   public String getHttpVersion() {
      return httpVersion;
   }

   /**
    * Normalizes the version: "1" and "1.0" give "1.0", "2" and "2.0" give "2.0". Empty or null
    * gives "1.1", and anything else throws.
    */
   public void setHttpVersion(String httpVersion) throws ConnectorException {
      if (!StringUtils.isEmpty(httpVersion)) {
         String httpVersionNumber = httpVersion;
         if ((httpVersionNumber.equals("1.0")) || 
            (httpVersionNumber.equals("1")))
            this.httpVersion = "1.0";
         else if (httpVersionNumber.equals("1.1"))
            this.httpVersion = "1.1";
         else if ((httpVersionNumber.equals("2.0")) ||
            (httpVersionNumber.equals("2")))
            this.httpVersion = "2.0";
         else
            throw Messages.newException("Unknown HTTP Protocol version: {0}", httpVersionNumber);
      } else {
         this.httpVersion = "1.1";
      }
   }

   public String getIfModifiedSince()
   {
      return ifModifiedSince;
   }

   public void setIfModifiedSince(String ifModifiedSince) {
      this.ifModifiedSince = ifModifiedSince;
   }

   public boolean isUseNtlmV1() {
      return useNtlmV1;
   }

   public void setUseNtlmV1(boolean useNtlmV1) {
      this.useNtlmV1 = useNtlmV1;
   }

   public boolean isAllowGetWithPostData() {
      return allowGetWithPostData;
   }

   public void setAllowGetWithPostData(boolean allowGetWithPostData) {
      this.allowGetWithPostData = allowGetWithPostData;
   }

   public String getKerberosSpn() {
      return kerberosSpn;
   }

   public void setKerberosSpn(String spn) {
      kerberosSpn = spn;
   }

   public String getKerberosRealm()
   {
      return kerberosRealm;
   }

   public void setKerberosRealm(String s) {
      kerberosRealm = s;
   }

   public String getKerberosKdc() {
      return kerberosKdc;
   }

   public void setKerberosKdc(String s) {
      kerberosKdc = s;
   }

   public String getKerberosServiceRealm() {
      return kerberosServiceRealm;
   }

   public void setKerberosServiceRealm(String s) {
      kerberosServiceRealm = s;
   }

   public String getKerberosServiceKdc() {
      return kerberosServiceKdc;
   }

   public void setKerberosServiceKdc(String s) {
      kerberosServiceKdc = s;
   }

   public String getKerberosToken() {
      return kerberosToken;
   }

   public void setKerberosToken(String s) {
      kerberosToken = s;
   }

   public String getKerberosTicketCache() {
      return kerberosTicketCache;
   }

   public void setKerberosTicketCache(String s) {
      kerberosTicketCache = s;
   }

   public String getKerberosKeytabFile() {
      return kerberosKeytabFile;
   }

   public void setKerberosKeytabFile(String s) {
      kerberosKeytabFile = s;
   }

   public String getKerberosEncryptionTypes() {
      return kerberosEncryptionTypes;
   }

   public void setKerberosEncryptionTypes(String s) {
      kerberosEncryptionTypes = s;
   }

   public boolean isKerberosUseTcp() {
      return kerberosUseTcp;
   }

   public void setKerberosUseTcp(boolean b) {
      kerberosUseTcp = b;
   }

   public boolean isKerberosCNameLookup() {
      return kerberosCNameLookup;
   }

   public void setKerberosCNameLookup(boolean b) {
      kerberosCNameLookup = b;
   }

   public boolean isLogRequestHiddenFlag()
   {
      return logRequestHiddenFlag;
   }

   public void setLogRequestHiddenFlag(boolean b) {
      logRequestHiddenFlag = b;
   }

   public int[] getKeyNotFoundStatusCodes() {
      return keyNotFoundStatusCodes;
   }

   public void setKeyNotFoundStatusCodes(int[] codes) {
      keyNotFoundStatusCodes = codes;
   }

   public String getLocalFile() {
      return localFile;
   }

   public void setLocalFile(String s) {
      localFile = s;
   }

   public OutputStream getOutputStream()
   {
      return outputStream;
   }

   public void setOutputStream(OutputStream oStream) {
      outputStream = oStream;
   }

   public String getLocalHost() {
      return localHost;
   }

   public void setLocalHost(String s) {
      localHost = s;
   }

   public Logger2 getLogger() {
      return logger;
   }

   public void setLogger(Logger2 logger) {
      this.logger = logger;
   }

   public RowWriter getResponseHandler() {
      return responseHandler;
   }

   public void setResponseHandler(RowWriter rowWriter) {
      // Null is replaced by DefaultRowWriter.INSTANCE, so responseHandler is non-null once this
      // has been called.
      if (rowWriter == null)
         rowWriter = DefaultRowWriter.INSTANCE;
      responseHandler = rowWriter;
   }

   public String getLogFile() {
      return logFile;
   }

   public void setLogFile(String logFile) {
      this.logFile = logFile;
   }

   public GeneratedFile getGeneratedTestFile() {
      return generatedTestFile;
   }

   public void setGeneratedTestFile(GeneratedFile generatedTestFile) {
      this.generatedTestFile = generatedTestFile;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String s) {
      password = s;
   }

   public String getProxyAuto() {
      return proxyAuto;
   }

   public void setProxyAuto(String proxyAuto) {
      this.proxyAuto = proxyAuto;
   }

   public String getProxyAuthScheme() {
      return proxyAuthScheme;
   }

   public void setProxyAuthScheme(String s) {
      proxyAuthScheme = s;
   }

   public String getProxyAuthToken() {
      return proxyAuthToken;
   }

   public String getProxyExceptions() {
      return proxyExceptions;
   }

   public void setProxyExceptions(String s) {
      proxyExceptions = s;
   }

   public String getProxyPassword() {
      return proxyPassword;
   }

   public void setProxyPassword(String s) {
      proxyPassword = s;
   }

   public int getProxyPort() {
      return proxyPort;
   }

   public void setProxyPort(int i) {
      proxyPort = i;
   }

   public String getProxyServer() {
      return proxyServer;
   }

   public void setProxyServer(String s) throws ConnectorException {
      if (!StringUtils.isEmpty(s)) {
         if (StringUtils.startsWith(s, "http://", true)) {
            throw Messages.newPropertyException("The ProxyServer property is invalid. Please remove {0} from the value.", "http://");
         }
         if (StringUtils.startsWith(s, "https://", true)) {
            throw Messages.newPropertyException("The ProxyServer property is invalid. Please remove {0} from the value.", "https://");
         }
         if (StringUtils.contains(s, ":", true)) {
            String endOfUrl = s.substring(s.lastIndexOf(":") + 1);
            if (StringUtils.isNumeric(endOfUrl)) {
               throw Messages.newPropertyException("The ProxyServer property is invalid. Please remove the port from the value.");
            }
         }
      }
      proxyServer = s;
   }

   public String getProxySslType() {
      return proxySslType;
   }

   public void setProxySslType(String s) {
      proxySslType = s;
   }

   public String getProxyUser() {
      return proxyUser;
   }

   public void setProxyUser(String s) {
      proxyUser = s;
   }

   public String getReferer() {
      return referer;
   }

   public void setReferer(String referer) {
      this.referer = referer;
   }

   public boolean isRetryOnCommonError()
   {
      return retryOnCommonError;
   }

   public void setRetryOnCommonError(boolean retryOnCommonError) {
      this.retryOnCommonError = retryOnCommonError;
   }

   public Vector<RetryRule> getRetryRules()
   {
      return errorRetryRules;
   }

   public String[] getPlatformErrors() {
      return platformErrors;
   }

   public void setPlatformErrors(String[] platformErrors)
   {
      this.platformErrors = platformErrors;
   }

   public int[] getRetryStatusCodes()
   {
      return retryStatusCodes;
   }

   public void setRetryStatusCodes(int[] retryStatusCodes) {
      this.retryStatusCodes = retryStatusCodes;
   }

   /**
    * Replaces the whole list, so earlier entries are dropped, including an added "Authorization".
    */
   public void setSensitiveUrlParams(String s) {
      String[] delimitedList = StringUtils.splitList(s, true);
      sensitiveUrlParams = StringUtils.toList(delimitedList);
   }

   public ArrayList<String> getSensitiveUrlParams() {
      return sensitiveUrlParams;
   }

   public void setSensitiveResponseAttributes(String s) {
      String[] delimitedList = StringUtils.splitList(s, true);
      sensitiveResponseAttributes = StringUtils.toList(delimitedList);
   }

   public ArrayList<String> getSensitiveResponseAttributes() {
      return sensitiveResponseAttributes;
   }

   public ArrayList<String> getSensitiveFieldNames() {
      return responseHeaderFilters;
   }

   public ArrayList<String> getTextContentTypes() {
      return textContentTypes;
   }

   public ArrayList<String> getXmlContentTypes() {
      return xmlContentTypes;
   }

   public String getSslCert() {
      return sslCert;
   }

   public void setSslCert(String sslCert) {
      this.sslCert = sslCert;
   }

   public String getSslClientCert()
   {
      return sslClientCert;
   }

   public void setSslClientCert(String sslClientCert) {
      this.sslClientCert = sslClientCert;
   }

   public String getSslClientCertPassword()
   {
      return sslClientCertPassword;
   }

   public void setSslClientCertPassword(String s) {
      sslClientCertPassword = s;
   }

   public String getSslClientCertSubject() {
      return sslClientCertSubject;
   }

   public void setSslClientCertSubject(String s) {
      sslClientCertSubject = s;
   }

   public String getSslClientCertType() {
      return sslClientCertType;
   }

   public void setSslClientCertType(String s) {
      sslClientCertType = s;
   }

   public int getVerbosityLevel() {
      return verbosityLevel;
   }

   public void setVerbosityLevel(int i) {
      verbosityLevel = i;
   }

   public int getTransferDataLimit() {
      return transferDataLimit;
   }

   /**
    * A missing or unparsable value keeps the current limit, which starts at 102400.
    */
   public void setTransferDataLimit(String TransferDataLimit) throws ConnectorException {
      setTransferDataLimitValue(StringUtils.toInt(TransferDataLimit, transferDataLimit));
   }

   public void setTransferDataLimitValue(int TransferDataLimitValue) {
      transferDataLimit = TransferDataLimitValue;
   }

   public int getInBufferSize() {
      return inBufferSize;
   }

   public void setInBufferSize(int inBufferSize) {
      this.inBufferSize = inBufferSize;
   }

   public int getTimeout() {
      return timeout;
   }

   public void setTimeout(int Timeout) {
      timeout = Timeout;
   }

   public int getRetryCount() {
      return retryCount;
   }

   public String getUrl() {
      return url;
   }

   public void setUrl(String str) {
      url = str;
   }

   /** A SOAP request: a fault comes back with an error status and is read as the response. */
   public boolean isSoapRequest() {
      return soapRequest;
   }

   public void setSoapRequest(boolean soapRequest) {
      this.soapRequest = soapRequest;
   }

   public boolean isInputStreamSet() {
      return inputStreamSet;
   }

   public void setInputStreamSet(boolean inputStreamSet) {
      this.inputStreamSet = inputStreamSet;
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getUserAgent() {
      return userAgent;
   }

   public void setUserAgent(String userAgent) {
      this.userAgent = userAgent;
   }

   public boolean isUseKeepAlive()
   {
      return useKeepAlive;
   }

   public void setUseKeepAlive(boolean useKeepAlive) {
      this.useKeepAlive = useKeepAlive;
   }

   public boolean isFollowRedirectsFlag() {
      return followRedirectsFlag;
   }

   /**
    * An unparsable value becomes 1.
    */
   public void setVerbosity(String verbosity) throws ConnectorException {
      this.verbosity = StringUtils.toInt(verbosity, 1);
   }

   public CallLimiter getCallLimiter()
   {
      return callLimiter;
   }

   public boolean isMetricsEnabled() {
      return metricsEnabled;
   }

   public void setMetricsEnabled(boolean metricsEnabled) {
      this.metricsEnabled = metricsEnabled;
   }

   public ResponseReader getResponseReader() {
      return responseReader;
   }

   public void addHeader(String headerName, String headerValue) {
      addRequestHeader(headerName, headerValue);
   }

   /**
    * Sets a header, replacing any value it had.
    */
   public void setHeader(String headerName, String headerValue) {
      addRequestHeader(headerName, headerValue);
   }

   public Hashtable getHeaders() {
      return getRequestHeaders();
   }

   /**
    * Adds a cookie to the Cookie header, after the cookies already set.
    */
   public void addCookie(String name, String value) {
      String cookie = name + "=" + (value == null ? "" : value);
      String current = getRequestHeader("Cookie");
      addRequestHeader("Cookie", StringUtils.isEmpty(current) ? cookie : current + "; " + cookie);
   }

   /**
    * How the form fields are sent: "MULTIPARTFORMDATA" sends them as multipart/form-data parts;
    * otherwise they are URL-encoded unless a binary part is added.
    */
   public void setBodyType(String bodyType) {
      this.bodyType = bodyType;
   }

   public String getBodyType() {
      return bodyType;
   }

   private String bodyType = null;

   /**
    * The request body as text, sent in the request encoding.
    */
   public void setBody(String body) {
      if (body != null) {
         this.inputStream = new java.io.ByteArrayInputStream(body.getBytes(java.nio.charset.Charset.forName(
            StringUtils.isEmpty(encoding) ? "utf-8" : encoding)));
         inputStreamSet = true;
      }
   }

   /**
    * Adds the error code and message paths given under "errorcodepath" and "errormessagepath".
    */
   public void setErrorPaths(Hashtable<String, String[]> errorPaths) {
      if (errorPaths == null)
         return;
      String[] codePaths = errorPaths.get("errorcodepath");
      for (int i = 0; codePaths != null && i < codePaths.length; i++)
         addErrorCodePath(codePaths[i]);
      String[] messagePaths = errorPaths.get("errormessagepath");
      for (int i = 0; messagePaths != null && i < messagePaths.length; i++)
         addErrorMessagePath(messagePaths[i]);
   }

   /**
    * The timeout in milliseconds; it is kept in whole seconds, rounded up, and 0 means no timeout.
    */
   public void setTimeoutMillis(long millis) {
      setTimeout((int) Math.min(Integer.MAX_VALUE, (millis + 999) / 1000));
   }

   /**
    * The URL the content is read from; it is the URL of the request.
    */
   public void setContentUrl(String url) {
      setUrl(url);
   }

   /**
    * Response fields (comma separated) whose values are masked in the logs.
    */
   public void setMaskedFields(String fields) {
      setSensitiveResponseAttributes(fields);
   }

   public String getHttpVersionLabel() {
      return getHttpVersion();
   }

   /**
    * A direct request goes straight to the host, without the proxy or firewall.
    */
   public void setDirectMode(boolean direct) {
      if (direct) {
         proxyServer = null;
         proxyPort = -1;
         proxyAuto = "false";
         firewallServer = null;
         firewallPort = 0;
         firewallType = null;
      }
   }

   /**
    * The error carries the sanitized field url, not the url argument.
    */
   public ErrorBuilder.Builder buildHttpRequest(String url)
   {
      return new ErrorBuilder.Builder().withCode(ErrorCode.HTTP).withAttribute("http.url", UrlUtils.sanitize(this.url));
   }

   // "True" and "False" map to 1 and 0; anything else is read as a number.
   private int parseFollowRedirects(String value)
      throws ConnectorException
   {
      if (StringUtils.equalsIgnoreCase(value, "True"))
         return 1;
      if (StringUtils.equalsIgnoreCase(value, "False")) {
         return 0;
      }
      // For example, "3" gives 3, while null or "abc" keeps the current maxRedirects.
      return StringUtils.toInt(value, maxRedirects);
   }
}
