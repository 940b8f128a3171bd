package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the SharePoint clients (document libraries, list fields): the site and web URLs and the
 * Lists web service, the user and password (sent as HTTP credentials), FrontPage RPC posts and
 * downloads through sendRequest, and SOAP calls to the Lists service: buildSoapRequest starts a
 * call, setRequestHeader2/putHeader add its parameters (as text or as XML), and
 * processCookieHeader sends it and reads the rows (z:row attributes) found under a path of the
 * answer into responseRows, read through selectResponseValue. Settings are read and written by
 * name through applySetting/handleProperty.
 */
public class SharePointAuthenticator extends HttpComponent {

  private static final String SOAP_NS = "http://schemas.microsoft.com/sharepoint/soap/";

  /** The site URL; when set, RPC posts go to it rather than to the author.dll of the web. */
  protected TextBuffer2 siteUrl = new TextBuffer2();
  /** The URL of the web, ending with "/". */
  protected TextBuffer2 webUrl = new TextBuffer2();
  /** The URL of the Lists web service of the web. */
  protected TextBuffer2 listsService = new TextBuffer2();
  /** The columns to read, separated by commas. */
  protected TextBuffer2 columnList = new TextBuffer2();
  /** The rows of the last SOAP answer: the attributes of each row element. */
  protected Vector<Hashtable<String, String>> responseRows = new Vector<Hashtable<String, String>>();
  /** The row selectResponseValue reads first. */
  protected Hashtable<String, String> currentRow;
  /** Whether the next request follows redirects. */
  protected boolean followRedirects;
  /** The proxy, firewall and SSL settings of the requests. */
  protected ConnectionSettings settings = new ConnectionSettings();

  private String user = "";
  private String password = "";
  private int authType;
  private String authUser = "";
  private String authPassword = "";
  private int responseMode;
  private boolean newConnection;
  private Object stream;
  private Object defaultStream;
  private String sourcePath;
  private String targetPath;
  private Object listener;
  private final Hashtable<String, String> headers = new Hashtable<String, String>();
  private byte[] body;
  private String soapAction = "";
  private final StringBuilder soapParams = new StringBuilder();
  private Hashtable<String, String> resultAttributes = new Hashtable<String, String>();
  private ConfigSession config;
  private String connectionPoolKey = "";
  private HttpRequest httpRequest = new HttpRequest();
  private final Hashtable<String, String> options = new Hashtable<String, String>();

  /** Settings kept as given: sign-in and engine options that no request here reads. */
  private static final String[] KEPT_OPTIONS = {"SSODomain", "PreAuthenticate", "RetryErrorCodes", "AllowNTLMFallback",
      "AutoSetKerberosProps", "FormBasedAuth", "SPOnlineSSO", "SPOnlineAuth", "SPOnlineSTS", "SynchronizeEvents",
      "UseManagedSecurityAPI", "UseSystemSSPI", "SPOnlineSecurityExpires"};

  public SharePointAuthenticator() {
    this(null);
  }

  public SharePointAuthenticator(Object config) {
    super(null, config);
    resetSettings();
  }

  /** Returns every SharePoint setting to its default; subclasses reset their own after calling it. */
  public void initialize() {
    resetSettings();
  }

  private void resetSettings() {
    this.siteUrl.clear();
    this.webUrl.clear();
    this.listsService.clear();
    this.columnList.clear();
    this.responseRows.clear();
    this.currentRow = null;
    this.followRedirects = true;
    this.user = "";
    this.password = "";
    this.authType = 0;
    this.authUser = "";
    this.authPassword = "";
    this.responseMode = getDefaultResponseMode();
    this.newConnection = false;
    this.stream = null;
    this.sourcePath = null;
    this.targetPath = null;
    this.headers.clear();
    this.settings = new ConnectionSettings();
    this.body = null;
    this.soapAction = "";
    this.soapParams.setLength(0);
    this.resultAttributes = new Hashtable<String, String>();
    this.connectionPoolKey = "";
    this.httpRequest = new HttpRequest();
    this.options.clear();
  }

  @Override
  protected String getProperty(ParameterToken attribute) throws ParseException {
    try {
      return applySetting(attribute);
    }
    catch (ConnectorException e) {
      throw new ParseException(e, 600, ParseException.describe(e));
    }
  }

  /** Reads ("Name") or writes ("Name=Value") one setting; subclasses handle their own names first. */
  protected String applySetting(ParameterToken attribute) throws ODataException {
    return handleProperty(attribute);
  }

  /** The SharePoint settings (URLs, credentials, authentication type, columns); the rest go to the component. */
  protected String handleProperty(ParameterToken attribute) throws ODataException {
    if (attribute.nameEquals("SiteURL")) {
      if (attribute.isValueless()) {
        return this.siteUrl.getText();
      }
      this.siteUrl.setText(attribute.getValue());
    }
    else if (attribute.nameEquals("WebURL") || attribute.nameEquals("URL")) {
      if (attribute.isValueless()) {
        return this.webUrl.getText();
      }
      this.webUrl.setText(attribute.getValue());
      this.listsService.clear();
    }
    else if (attribute.nameEquals("User")) {
      if (attribute.isValueless()) {
        return getUser();
      }
      this.user = attribute.getValue();
    }
    else if (attribute.nameEquals("Password")) {
      if (attribute.isValueless()) {
        return getPassword();
      }
      this.password = attribute.getValue();
    }
    else if (attribute.nameEquals("AuthType")) {
      if (attribute.isValueless()) {
        return "" + getAuthType();
      }
      this.authType = attribute.asInt();
    }
    else if (attribute.nameEquals("ColumnList")) {
      if (attribute.isValueless()) {
        return this.columnList.getText();
      }
      this.columnList.setText(attribute.getValue());
    }
    else if (attribute.nameEquals("httpcookies") || attribute.nameEquals("SPOnlineSecurityCookies")
        || attribute.nameEquals("KerberosRealm") || attribute.nameEquals("KerberosKDC") || isKeptOption(attribute)) {
      if (attribute.isValueless()) {
        String value = this.options.get(attribute.getName().toLowerCase());
        return value == null ? "" : value;
      }
      this.options.put(attribute.getName().toLowerCase(), attribute.getValue());
    }
    else if (attribute.nameEquals("FollowRedirects")) {
      if (attribute.isValueless()) {
        return this.followRedirects ? "1" : "0";
      }
      this.followRedirects = attribute.asInt() != 0;
    }
    else {
      return super.getProperty(attribute);
    }
    return "";
  }

  private static boolean isKeptOption(ParameterToken attribute) {
    for (int i = 0; i < KEPT_OPTIONS.length; i++) {
      if (attribute.nameEquals(KEPT_OPTIONS[i])) {
        return true;
      }
    }
    return false;
  }

  /** Sets a setting given as "Name=Value". */
  public void addSetting(String setting) throws ODataException {
    executeRequest(setting);
  }

  public ConfigSession getConfig() {
    return this.config;
  }

  public void setConfig(ConfigSession config) {
    this.config = config;
  }

  public void setConnectionPoolKey(String key) {
    this.connectionPoolKey = key == null ? "" : key;
  }

  /** The request settings (user agent) every request starts from. */
  public HttpRequest getHttpRequest() {
    return this.httpRequest;
  }

  public void setHttpRequest(HttpRequest request) {
    this.httpRequest = request == null ? new HttpRequest() : request;
  }

  /** True while no site URL is set. */
  public boolean needsSiteUrl() {
    return this.siteUrl.length() == 0;
  }

  public void setSiteUrl(String url) {
    this.siteUrl.setText(url);
  }

  public void setTimeout(int seconds) {
    super.getProperty(new ParameterToken("Timeout=" + seconds));
  }

  public void setUser(String value) {
    this.user = value == null ? "" : value;
  }

  public void setPassword(String value) {
    this.password = value == null ? "" : value;
  }

  /**
   * 0 Basic, 1 Digest, 2 proprietary, 3 none, 4 NTLM, 5 Negotiate, 7 SharePoint Online (cookies);
   * HTTP credentials are sent for 0, 1, 4 and 5.
   */
  public void setAuthScheme(int scheme) {
    this.authType = scheme;
  }

  public String getUser() {
    return this.user;
  }

  public String getPassword() {
    return this.password;
  }

  public int getAuthType() {
    return this.authType;
  }

  /** The user sent as the HTTP credentials of the next request. */
  protected void setAuthUser(String value) {
    this.authUser = value == null ? "" : value;
  }

  protected void setAuthPassword(String value) {
    this.authPassword = value == null ? "" : value;
  }

  /** Sends the configured user and password with the next request. */
  protected void applyCredentials() {
    setAuthUser(getUser());
    setAuthPassword(getPassword());
  }

  /**
   * Checks that the web URL is set and derives from it the URL of the Lists service; a web URL
   * gets a trailing "/".
   */
  protected void validateUrl() throws ODataException {
    if (this.webUrl.length() == 0) {
      if (this.siteUrl.length() == 0) {
        throw ErrorMessages2.createException("The input '{0}' must be specified.", "URL");
      }
      this.webUrl.setText(this.siteUrl.getText());
    }
    if (!this.webUrl.endsWith("/")) {
      this.webUrl.append("/");
    }
    if (this.listsService.length() == 0) {
      this.listsService.setText(this.webUrl.getText());
      this.listsService.append("_vti_bin/Lists.asmx");
    }
  }

  /** 1 for HTTP/1.1, 2 for HTTP/2. */
  protected void setHttpMethod(int version) {
    setHttpVersion(version);
  }

  /** A header of the next requests; a null value removes it. */
  protected void setHeader(String name, String value) {
    if (value == null) {
      this.headers.remove(name);
    }
    else {
      this.headers.put(name, value);
    }
  }

  /** The body of the next request (it is sent once). */
  protected void setPostData(byte[] data) {
    this.body = data;
  }

  /** 0 keeps the answer as text; 1 reads the rows of a SOAP answer. */
  protected void setResponseMode(int mode) {
    this.responseMode = mode;
  }

  protected int getDefaultResponseMode() {
    return 0;
  }

  /** With true the next SOAP answer is read for its rows. */
  protected void setParseXml(boolean value) {
    setResponseMode(value ? 1 : getDefaultResponseMode());
  }

  /** With true the connection of the last request is dropped before the next one. */
  protected void setNewConnection(boolean value) {
    this.newConnection = value;
  }

  /** The stream of the transfer: an InputStream sent after the body, or an OutputStream that receives the answer. */
  protected Object getStream() {
    return this.stream;
  }

  protected void setStream(Object value) {
    this.stream = value;
  }

  /** The stream the caller gave the component, used when a transfer names no file. */
  protected Object getDefaultStream() {
    return this.defaultStream;
  }

  /** A local file sent after the body of the next request only (null for none). */
  protected void setSourcePath(String path) {
    this.sourcePath = path;
  }

  /** A local file the answer of the next request is written to (null for none). */
  protected void setTargetPath(String path) {
    this.targetPath = path;
  }

  /** Receives the log of the requests (a DataSink3), or is the default stream of transfers. */
  protected void setListener(Object value) {
    this.listener = value;
    if ((value instanceof InputStream) || (value instanceof OutputStream)) {
      this.defaultStream = value;
    }
  }

  /** Applies the request settings: the redirect policy. */
  protected void applyRequestSettings() {
    super.getProperty(new ParameterToken("FollowRedirects=" + (this.followRedirects ? 1 : 0)));
  }

  /** Applies the transport settings: a new connection drops the one kept from the last request. */
  protected void applyTransportSettings() {
    if (this.newConnection) {
      closeConnection();
    }
  }

  /**
   * Sends the body set by setPostData (followed by the source file or stream) to the URL set by
   * setUrl with the given method (1 GET, 2 POST, ...). The answer goes to the target file or
   * stream when one is set, otherwise it is kept for getResponseText.
   */
  protected void sendRequest(int method) throws ODataException {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    try {
      if (this.body != null) {
        payload.write(this.body);
      }
      InputStream source = null;
      if (this.sourcePath != null) {
        source = new FileInputStream(this.sourcePath);
      }
      else if (this.stream instanceof InputStream) {
        source = (InputStream) this.stream;
      }
      if (source != null) {
        try {
          byte[] block = new byte[16384];
          int n;
          while ((n = source.read(block)) > 0) {
            payload.write(block, 0, n);
          }
        }
        finally {
          if (this.sourcePath != null) {
            source.close();
          }
        }
      }
    }
    catch (IOException e) {
      throw ExceptionWrapper.wrap(e);
    }
    StringBuilder lines = new StringBuilder();
    for (java.util.Map.Entry<String, String> header : this.headers.entrySet()) {
      lines.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
    }
    setExtraHeaders(lines.toString());
    byte[] data = payload.toByteArray();
    if (this.listener instanceof DataSink3) {
      ((DataSink3) this.listener).log(2, "Sending " + methodName(method) + " request to " + getUrl() + ".", "SharePoint");
    }
    try {
      setPostData(data, 0, data.length);
      execute(method, true);
    }
    catch (ParseException e) {
      onError(e.getCode(), e.getMessage(), "");
      throw ExceptionWrapper.wrap(e);
    }
    finally {
      resetRequest();
      this.body = null;
      this.sourcePath = null;
    }
    OutputStream target = null;
    try {
      if (this.targetPath != null) {
        target = new FileOutputStream(this.targetPath);
      }
      else if (this.stream instanceof OutputStream) {
        target = (OutputStream) this.stream;
      }
      if (target != null) {
        target.write(getResponseData());
        target.flush();
      }
    }
    catch (IOException e) {
      throw ExceptionWrapper.wrap(e);
    }
    finally {
      if ((this.targetPath != null) && (target != null)) {
        try {
          target.close();
        }
        catch (IOException ignored) {
        }
      }
    }
  }

  /** Told of a request that failed (its code and message) before the error is raised. */
  public void onError(int code, String message, String resolution) {
  }

  @Override
  protected void configureRequest(HttpRequest request) throws ConnectorException {
    if ((this.authUser.length() > 0) && ((this.authType == 0) || (this.authType == 1) || (this.authType == 4) || (this.authType == 5))) {
      request.setUsername(this.authUser);
      request.setPassword(this.authPassword);
      request.setAuthScheme(this.authType == 0 ? "Basic" : this.authType == 1 ? "Digest" : this.authType == 4 ? "NTLM" : "Negotiate");
    }
    this.settings.applyTo(request);
    if (!StringUtils.isNullOrEmpty(this.httpRequest.getUserAgent()) && StringUtils.isNullOrEmpty(request.getUserAgent())) {
      request.setUserAgent(this.httpRequest.getUserAgent());
    }
    if (this.connectionPoolKey.length() > 0) {
      request.setConnectionPoolKey(this.connectionPoolKey);
    }
    String cookies = this.options.containsKey("httpcookies") ? this.options.get("httpcookies") : this.options.get("sponlinesecuritycookies");
    if (!StringUtils.isNullOrEmpty(cookies)) {
      request.addHeader("Cookie", cookies);
    }
    if (this.options.containsKey("kerberosrealm")) {
      request.setKerberosRealm(this.options.get("kerberosrealm"));
    }
    if (this.options.containsKey("kerberoskdc")) {
      request.setKerberosKdc(this.options.get("kerberoskdc"));
    }
  }

  /** Applies the connection settings of a session: its user, password, URL and site URL where set. */
  protected void applySetting(ConfigSession session) throws ODataException {
    if (!StringUtils.isNullOrEmpty(session.getProperty("user"))) {
      this.user = session.getProperty("user");
    }
    if (!StringUtils.isNullOrEmpty(session.getProperty("password"))) {
      this.password = session.getProperty("password");
    }
    if (!StringUtils.isNullOrEmpty(session.getProperty("url"))) {
      this.webUrl.setText(session.getProperty("url"));
      this.listsService.clear();
    }
    if (!StringUtils.isNullOrEmpty(session.getProperty("siteurl"))) {
      this.siteUrl.setText(session.getProperty("siteurl"));
    }
  }

  /** Reads or writes one setting given as "Name" or "Name=Value". */
  public String executeRequest(String setting) throws ODataException {
    return applySetting(new ParameterToken(setting));
  }

  /**
   * Starts a call of a Lists service method: its parameters are cleared, and out gets the path of
   * its result in the answer ("/Envelope/Body/GetListItemsResponse/GetListItemsResult").
   */
  protected void buildSoapRequest(String action, TextBuffer2 out) {
    this.soapAction = action;
    this.soapParams.setLength(0);
    out.setText("/Envelope/Body/" + action + "Response/" + action + "Result");
  }

  /** Adds a text parameter to the call (escaped for XML). */
  protected void setRequestHeader2(String name, String value) {
    this.soapParams.append('<').append(name).append('>');
    this.soapParams.append(escape(value == null ? "" : value));
    this.soapParams.append("</").append(name).append('>');
  }

  /** Adds a parameter whose value is XML, as it is. */
  protected void putHeader(String name, String value) {
    this.soapParams.append('<').append(name).append('>');
    this.soapParams.append(value == null ? "" : value);
    this.soapParams.append("</").append(name).append('>');
  }

  /**
   * Sends the call started by buildSoapRequest to the service URL and, when setParseXml is on,
   * reads the elements found under rowsPath ("/.../rs:data/*" - the last step "*" stands for every
   * child) as rows, and the attributes of their parent for selectResponseValue.
   */
  protected void processCookieHeader(String serviceUrl, String rowsPath) throws ODataException {
    StringBuilder envelope = new StringBuilder();
    envelope.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    envelope.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
    envelope.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
    envelope.append(" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
    envelope.append('<').append(this.soapAction).append(" xmlns=\"").append(SOAP_NS).append("\">");
    envelope.append(this.soapParams);
    envelope.append("</").append(this.soapAction).append('>');
    envelope.append("</soap:Body></soap:Envelope>");
    setContentType("text/xml; charset=utf-8");
    setHeader("SOAPAction", SOAP_NS + this.soapAction);
    setUrl(serviceUrl);
    setPostData(envelope.toString().getBytes(StandardCharsets.UTF_8));
    Object savedStream = this.stream;
    String savedTarget = this.targetPath;
    String savedSource = this.sourcePath;
    this.stream = null;
    this.targetPath = null;
    this.sourcePath = null;
    try {
      sendRequest(2);
    }
    finally {
      this.stream = savedStream;
      this.targetPath = savedTarget;
      this.sourcePath = savedSource;
      setHeader("SOAPAction", null);
    }
    this.responseRows.clear();
    this.currentRow = null;
    this.resultAttributes = new Hashtable<String, String>();
    if (this.responseMode == 1) {
      readRows(getResponseText(), rowsPath);
    }
  }

  private void readRows(String xml, String rowsPath) throws ODataException {
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }
    catch (Exception e) {
      throw ExceptionWrapper.wrap(e);
    }
    Vector<Element> level = new Vector<Element>();
    level.add(root);
    StringTokenizer steps = new StringTokenizer(rowsPath, "/");
    boolean first = true;
    Vector<Element> parents = level;
    while (steps.hasMoreTokens()) {
      String step = steps.nextToken();
      parents = level;
      Vector<Element> next = new Vector<Element>();
      if (first) {
        first = false;
        if (matches(root, step)) {
          continue;
        }
        level = next;
        break;
      }
      for (Element element : level) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          if ((child instanceof Element) && (step.equals("*") || matches((Element) child, step))) {
            next.add((Element) child);
          }
        }
      }
      level = next;
    }
    if (parents.size() > 0) {
      this.resultAttributes = attributesOf(parents.get(0));
    }
    for (Element row : level) {
      this.responseRows.add(attributesOf(row));
    }
  }

  /** Element names match without their namespace prefix ("soap:Envelope" matches "Envelope"). */
  private static boolean matches(Element element, String step) {
    String name = element.getNodeName();
    if (name.equals(step)) {
      return true;
    }
    int colon = name.indexOf(':');
    return (colon >= 0) && (step.indexOf(':') < 0) && name.substring(colon + 1).equals(step);
  }

  private static Hashtable<String, String> attributesOf(Element element) {
    Hashtable<String, String> values = new Hashtable<String, String>();
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      values.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    }
    return values;
  }

  /** The attribute name of the current row, else of the element holding the rows; "" when neither has it. */
  protected String selectResponseValue(String name) {
    if ((this.currentRow != null) && (this.currentRow.containsKey(name))) {
      return this.currentRow.get(name);
    }
    String value = this.resultAttributes.get(name);
    return value == null ? "" : value;
  }

  /** The internal name SharePoint gives a field: characters other than letters, digits and '_' become "_xHHHH_". */
  protected void encodeFieldName(TextBuffer2 name, TextBuffer2 out) {
    String text = name.getText();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || (c == '_')) {
        sb.append(c);
      }
      else {
        sb.append(String.format("_x%04x_", (int) c));
      }
    }
    out.setText(sb.toString());
  }

  /** The ViewFields element of the columns in columnList, by display name or by internal name. */
  protected void buildViewFields(TextBuffer2 out, boolean displayNames) {
    out.setText("<ViewFields>");
    StringTokenizer columns = new StringTokenizer(this.columnList.getText(), ",");
    while (columns.hasMoreTokens()) {
      TextBuffer2 column = new TextBuffer2();
      column.setText(columns.nextToken().trim());
      TextBuffer2 name = new TextBuffer2();
      if (displayNames) {
        name.setText(column.getText());
      }
      else {
        encodeFieldName(column, name);
      }
      out.append("<FieldRef Name=\"");
      out.append(escape(name.getText()));
      out.append("\" />");
    }
    out.append("</ViewFields>");
  }

  /** Escapes the text of buffer for XML, in place. */
  protected void escapeXml(TextBuffer2 buffer) {
    buffer.setText(escape(buffer.getText()));
  }

  private static String escape(String text) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** The proxy, firewall and SSL settings of the requests, applied to each HttpRequest. */
  protected static class ConnectionSettings {
    private String firewallType = "none";
    private String firewallHost = "";
    private int firewallPort;
    private String firewallUser = "";
    private String firewallPassword = "";
    private String proxyServer = "";
    private int proxyPort;
    private String proxyAuthScheme = "";
    private String proxyUser = "";
    private String proxyPassword = "";
    private String proxySsl = "auto";
    private int sslCertStoreType;
    private String sslCertStore = "";
    private String sslCertStorePassword = "";
    private String sslCertSubject = "";
    private String sslServerCert = "";

    /** "none", "tunnel", "socks4" or "socks5". */
    void setFirewallType(String value) {
      this.firewallType = value == null ? "none" : value;
    }

    void setFirewallHost(String value) {
      this.firewallHost = value == null ? "" : value;
    }

    void setFirewallPort(int value) {
      this.firewallPort = value;
    }

    void setFirewallUser(String value) {
      this.firewallUser = value == null ? "" : value;
    }

    void setFirewallPassword(String value) {
      this.firewallPassword = value == null ? "" : value;
    }

    void setProxyServer(String value) {
      this.proxyServer = value == null ? "" : value;
    }

    void setProxyPort(int value) {
      this.proxyPort = value;
    }

    void setProxyAuthScheme(String value) {
      this.proxyAuthScheme = value == null ? "" : value;
    }

    void setProxyUser(String value) {
      this.proxyUser = value == null ? "" : value;
    }

    void setProxyPassword(String value) {
      this.proxyPassword = value == null ? "" : value;
    }

    /** "auto", "always", "never" or "tunnel". */
    void setProxySsl(String value) {
      this.proxySsl = value == null ? "auto" : value;
    }

    void setSslCertStoreType(int value) {
      this.sslCertStoreType = value;
    }

    void setSslCertStore(String value) {
      this.sslCertStore = value == null ? "" : value;
    }

    void setSslCertStorePassword(String value) {
      this.sslCertStorePassword = value == null ? "" : value;
    }

    void setSslCertSubject(String value) {
      this.sslCertSubject = value == null ? "" : value;
    }

    /** The certificate the server must present (a file or its text). */
    void setSslServerCert(String value) {
      this.sslServerCert = value == null ? "" : value;
    }

    void applyTo(HttpRequest request) throws ConnectorException {
      if ((!"none".equalsIgnoreCase(this.firewallType)) && (this.firewallHost.length() > 0)) {
        request.setFirewallType(this.firewallType);
        request.setFirewallServer(this.firewallHost);
        request.setFirewallPort(this.firewallPort);
        request.setFirewallUser(this.firewallUser);
        request.setFirewallPassword(this.firewallPassword);
      }
      if (this.proxyServer.length() > 0) {
        request.setProxyServer(this.proxyServer);
        request.setProxyPort(this.proxyPort);
        request.setProxyAuthScheme(this.proxyAuthScheme);
        request.setProxyUser(this.proxyUser);
        request.setProxyPassword(this.proxyPassword);
        request.setProxySslType(this.proxySsl);
      }
      if (this.sslServerCert.length() > 0) {
        request.setSslCert(this.sslServerCert);
      }
      if (this.sslCertStore.length() > 0) {
        request.setSslClientCert(this.sslCertStore);
        request.setSslClientCertType("" + this.sslCertStoreType);
        request.setSslClientCertPassword(this.sslCertStorePassword);
        request.setSslClientCertSubject(this.sslCertSubject);
      }
    }
  }

  protected int compareNoCase(String a, String b) {
    return StringUtils.compare(a, b);
  }

  protected int compare(String a, String b) {
    return compareText(a, b);
  }
}
