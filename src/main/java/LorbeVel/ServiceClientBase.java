package LorbeVel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The RestClientBase of the signed storage services (Azure file shares, S3-style object stores):
 * request headers collected in headerList for the signer, requests sent through sendData (or
 * execute/submit with a text body), XML responses read by path ("/EnumerationResults/Entries"),
 * downloads kept apart from the parsed response, and uploads sent block by block through
 * uploadBlock. Error responses go to checkErrorHeader and then parseErrorBody.
 */
public class ServiceClientBase extends RestClientBase {

  /** The headers (HeaderPair) of the next request, as the signer sees them. */
  protected Vector headerList = new Vector();
  /** Reads the XML body of the last response. */
  protected final XmlReader responseParser = new XmlReader();
  /** The same reader, under the name the object-store clients use. */
  protected final XmlReader responseXml = responseParser;
  /** A buffer subclasses build paths in. */
  protected ByteBuffer3 pathBuffer = new ByteBuffer3();
  /** When set, a listing page adds its entries to those of the pages before it. */
  protected boolean appendResults;
  /** A buffer subclasses build short texts in. */
  protected TextBuffer3 scratch = new TextBuffer3();
  /** Set by a subclass while a multipart upload runs, so the upload state survives between part requests. */
  protected boolean inMultipart;
  /** How many bytes of the current multipart upload have been sent. */
  protected long bytesUploaded;

  /** Set while the owner applies its defaults. */
  public boolean initializing;

  private String user = "";
  private String password = "";
  private String domain = "";
  private String authScheme = "";
  private String realm = "";
  private String remoteHost = "";
  private String altName = "";
  private String tag = "";
  private int mode;
  private int sslMode;
  private int bufferSize;
  private boolean enabled;
  private boolean connected;
  private FirewallSettings firewall = new FirewallSettings();
  private ProfileProvider proxy = new ProfileProvider();
  private Certificate2 serverCert;
  private Certificate2 clientCert;
  private boolean streamResponse;
  private boolean binaryResponse;
  private byte[] downloaded;
  private long contentLength = -1L;
  private boolean maskSensitive;

  public ServiceClientBase(Object listener, Object config) {
    super(listener, config);
  }

  @Override
  public void reset() {
    super.reset();
    this.headerList.clear();
    this.responseParser.setInput("");
    this.pathBuffer.clear();
    this.appendResults = false;
    endDownload();
    endUpload();
  }

  // ---- connection settings ----

  /** The user of HTTP authentication; with a domain set, the domain and user are sent joined by a backslash. */
  public void setUser(String value) {
    this.user = value == null ? "" : value;
  }

  public void setLoginPassword(String value) {
    this.password = value == null ? "" : value;
  }

  public void setPassword(String value) {
    setLoginPassword(value);
  }

  public void setDomain(String value) {
    this.domain = value == null ? "" : value;
  }

  /** The HTTP authentication scheme (as "Basic"); the default sends the user and password as Basic. */
  public void setAuthScheme(String value) {
    this.authScheme = value == null ? "" : value;
  }

  public void setRealm(String value) {
    this.realm = value == null ? "" : value;
  }

  public void setRemoteHost(String value) {
    this.remoteHost = value == null ? "" : value;
  }

  public void setAltName(String value) {
    this.altName = value == null ? "" : value;
  }

  public void setTag(String value) {
    this.tag = value == null ? "" : value;
  }

  public void setMode(int value) {
    this.mode = value;
  }

  public void setEnabled(boolean value) {
    this.enabled = value;
  }

  public void setSslMode(int value) {
    this.sslMode = value;
  }

  /** The size of the buffer responses are read in (0 for the default). */
  public void setBufferSize(int value) {
    if (value < 0) {
      throw new SshException(202, "BufferSize cannot be negative.");
    }
    this.bufferSize = value;
  }

  public FirewallSettings getFirewall() {
    return this.firewall;
  }

  /** The firewall requests go through; a tunnel (type 1) is used as the HTTP proxy. */
  public void setFirewall(FirewallSettings value) {
    this.firewall = value == null ? new FirewallSettings() : value;
  }

  public ProfileProvider getProxy() {
    return this.proxy;
  }

  public void setProxy(ProfileProvider value) {
    this.proxy = value == null ? new ProfileProvider() : value;
  }

  /** The certificate the server must present. */
  public void setServerCert(Certificate2 value) {
    this.serverCert = value;
  }

  public void setClientCert(Certificate2 value) {
    this.clientCert = value;
  }

  /** Opens the connection (it is kept between requests) or, with false, closes it. */
  public void setConnected(boolean value) {
    if (value) {
      open();
    }
    else {
      disconnect();
    }
  }

  public void open() {
    this.persistent = true;
    this.connected = true;
  }

  public void close() {
    this.persistent = false;
    disconnect();
  }

  public void disconnect() {
    closeConnection();
    this.connected = false;
  }

  public String getStatusText() {
    return getStatusLine();
  }

  /** The Location header of the last response (where a redirect points). */
  public String getLocation() {
    return getResponseHeader("Location");
  }

  /** A setting by name, as getConfigValue. */
  public String getOption(String name) {
    return getConfigValue(new ParameterToken(name));
  }

  @Override
  protected String getProperty(ParameterToken attribute) throws ParseException {
    if ((attribute.nameEquals("User")) && (attribute.isValueless())) {
      return this.user;
    }
    if ((attribute.nameEquals("Domain")) && (attribute.isValueless())) {
      return this.domain;
    }
    if ((attribute.nameEquals("AuthScheme")) && (attribute.isValueless())) {
      return this.authScheme;
    }
    if ((attribute.nameEquals("Realm")) && (attribute.isValueless())) {
      return this.realm;
    }
    if ((attribute.nameEquals("RemoteHost")) && (attribute.isValueless())) {
      return this.remoteHost;
    }
    if ((attribute.nameEquals("AltName")) && (attribute.isValueless())) {
      return this.altName;
    }
    if ((attribute.nameEquals("Tag")) && (attribute.isValueless())) {
      return this.tag;
    }
    if ((attribute.nameEquals("Mode")) && (attribute.isValueless())) {
      return "" + this.mode;
    }
    if ((attribute.nameEquals("Enabled")) && (attribute.isValueless())) {
      return this.enabled ? "True" : "False";
    }
    if ((attribute.nameEquals("SSLMode")) && (attribute.isValueless())) {
      return "" + this.sslMode;
    }
    if ((attribute.nameEquals("BufferSize")) && (attribute.isValueless())) {
      return "" + this.bufferSize;
    }
    if ((attribute.nameEquals("Connected")) && (attribute.isValueless())) {
      return this.connected ? "True" : "False";
    }
    if ((attribute.nameEquals("MaskSensitive")) || (attribute.nameEquals("MaskSensitiveData"))) {
      if (attribute.isValueless()) {
        return this.maskSensitive ? "True" : "False";
      }
      this.maskSensitive = attribute.asBoolean();
      return "";
    }
    return super.getProperty(attribute);
  }

  /** Whether secrets are hidden in the texts logged (the MaskSensitive setting). */
  protected boolean isMaskingEnabled() {
    return this.maskSensitive;
  }

  @Override
  protected void configureRequest(HttpRequest request) throws ConnectorException {
    if (this.user.length() > 0) {
      request.setUsername(this.domain.length() > 0 ? this.domain + "\\" + this.user : this.user);
      request.setPassword(this.password);
    }
    if (this.authScheme.length() > 0) {
      request.setAuthScheme(this.authScheme);
    }
    if (this.bufferSize > 0) {
      request.setInBufferSize(this.bufferSize);
    }
    if ((this.firewall.getType() == 1) && (this.firewall.getHost().length() > 0)) {
      request.setProxyServer(this.firewall.getHost());
      request.setProxyPort(this.firewall.getPort());
      request.setProxyUser(this.firewall.getUser());
      request.setProxyPassword(this.firewall.getPassword());
    }
    else if ((this.proxy.getHost() != null) && (this.proxy.getHost().length() > 0)) {
      request.setProxyServer(this.proxy.getHost());
      request.setProxyPort(this.proxy.getPort());
      request.setProxyUser(this.proxy.getUsername());
      request.setProxyPassword(this.proxy.getPassword());
      request.setProxyAuthScheme(this.proxy.getSchemeName());
    }
    if (this.serverCert != null) {
      request.setSslCert(this.serverCert.getCertificateData());
    }
    if (this.clientCert != null) {
      request.setSslClientCertSubject(this.clientCert.getSubject());
    }
  }

  public void setRange(String value) {
    setRangeHeader(value);
  }

  /** Adds a header to the next request. */
  protected void addHeader(String name, String value) {
    HeaderPair pair = new HeaderPair();
    pair.setName(name);
    pair.setValue(value);
    this.headerList.add(pair);
  }

  /** Sets a header of the next request, replacing one of the same name. */
  protected void putHeader(String name, String value) {
    for (int i = 0; i < this.headerList.size(); i++) {
      HeaderPair pair = (HeaderPair) this.headerList.get(i);
      if (pair.hasName(name)) {
        pair.setValue(value);
        return;
      }
    }
    addHeader(name, value);
  }

  /** True when list holds a HeaderPair named name (without regard to case). */
  protected boolean containsKey(Vector list, String name) {
    for (int i = 0; i < list.size(); i++) {
      if (((HeaderPair) list.get(i)).hasName(name)) {
        return true;
      }
    }
    return false;
  }

  /** The Range setting as a header value: "bytes=" and the range, or "" when none is set. */
  protected void buildRangeHeader(ByteBuffer3 out) {
    out.set(this.range.get().trim());
    if ((out.length() > 0) && (!out.startsWith("bytes="))) {
      out.set("bytes=" + out.get());
    }
  }

  /** Throws error 604 with message when required and value is empty. */
  protected void checkRequired(String value, String message, boolean required) {
    if ((required) && (safeLength(value) == 0)) {
      throw new ParseException(604, message);
    }
  }

  protected void addQueryParamIfSet(String name, String value) {
    if (safeLength(value) > 0) {
      addQueryParam(name, value);
    }
  }

  protected void addIntQueryParam(String name, int value) {
    addQueryParam(name, "" + value);
  }

  protected void setRequestData(byte[] data, int offset, int length) {
    setPostData(data, offset, length);
  }

  protected void performRequest(int method, boolean readResponse) {
    executeRequest(method, readResponse);
  }

  /**
   * Sends the request and reads an XML answer into responseParser; with setStreamResponse the
   * body is kept as the download instead.
   */
  @Override
  protected void executeRequest(int method, boolean readResponse) {
    super.executeRequest(method, readResponse || this.streamResponse);
    if (this.streamResponse) {
      this.downloaded = getResponseData();
      return;
    }
    String text = getResponseText();
    if ((readResponse) && (!this.binaryResponse) && (text.trim().startsWith("<"))) {
      this.responseParser.setInput(text);
      this.responseParser.parseInput();
    }
  }

  /** Sends length bytes of data to url; subclasses override it to sign the request. */
  protected void sendData(String url, int method, byte[] data, int length, boolean readResponse) {
    writeBody(url, method, data, length, readResponse);
  }

  @Override
  protected void sendRequest(String path, int method, byte[] content, int contentLen, boolean readResponse) {
    sendData(path, method, content, contentLen, readResponse);
  }

  /** Sends a text body (UTF-8, none when empty) to url. */
  protected void submit(String url, int method, String body, boolean readResponse) {
    byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    sendData(url, method, data, data.length, readResponse);
  }

  protected void execute(String url, int method, String body) {
    submit(url, method, body, true);
  }

  protected void request(String url, int method, String body) {
    execute(url, method, body);
  }

  /** Drops the body and headers of the request just sent. */
  protected void clearRequest() {
    finishRequest();
    this.headerList.clear();
  }

  /** Clears the query parameters and range once a request is done. */
  protected void resetResponseFields() {
    resetTransferFlags();
  }

  @Override
  protected void parseErrorResponse(ByteBuffer3 content) {
    checkErrorHeader();
    parseErrorBody(content);
  }

  /** Raises the error a response header reports; nothing here. */
  protected void checkErrorHeader() {
  }

  /** Raises the error of a response whose status is 300 or more; content is its body. */
  protected void parseErrorBody(ByteBuffer3 content) {
    throwServerError(content);
  }

  /** The headers of the last response (ResponseHeader), names in lower case. */
  protected Vector getResponseHeaders() {
    Vector headers = new Vector();
    for (Enumeration e = getResponseHeaderTable().keys(); e.hasMoreElements();) {
      String name = String.valueOf(e.nextElement());
      headers.add(new ResponseHeader(name, getResponseHeader(name)));
    }
    return headers;
  }

  protected void getResponseText(ByteBuffer3 out) {
    out.set(getResponseText());
  }

  protected String decodeText(byte[] data) {
    return data == null ? "" : new String(data, StandardCharsets.UTF_8);
  }

  protected void getMethodName(int method, ByteBuffer3 out) {
    out.set(methodName(method));
  }

  // ---- uploads ----

  /** The length of the body about to be sent. */
  protected void setContentLength(long length) {
    this.contentLength = length;
  }

  /** The size of the pending upload: the bytes in data, else the length set. */
  protected long getUploadSize(ByteBuffer4 data) {
    if ((data != null) && (data.length() > 0)) {
      return data.length();
    }
    return this.contentLength < 0L ? 0L : this.contentLength;
  }

  /** True when localFile names a file to upload or, without one, when a length was set. */
  protected boolean hasUploadData(String localFile) {
    if (safeLength(localFile) > 0) {
      return new java.io.File(localFile).isFile();
    }
    return this.contentLength > 0L;
  }

  protected void endUpload() {
    this.contentLength = -1L;
  }

  @Override
  protected void uploadChunk(ByteBuffer4 payload, long total) {
    uploadBlock(payload, this.fragmentSize > 0 ? this.uploadOffset / this.fragmentSize : 0L);
  }

  /** Sends block number index of an upload; subclasses send it where their service wants it. */
  protected void uploadBlock(ByteBuffer4 block, long index) {
    sendData(getUrl(), 5, block.toBytes(), block.length(), true);
    this.uploadOffset += block.length();
  }

  // ---- downloads ----

  /** With true, the next response body is the download (see finishDownload), not parsed. */
  protected void setStreamResponse(boolean value) {
    this.streamResponse = value;
  }

  /** With true, the next response body is binary and is not read as XML. */
  protected void setBinaryResponse(boolean value) {
    this.binaryResponse = value;
  }

  /** Puts the downloaded bytes into target (replacing what it held) when complete. */
  protected void finishDownload(ByteBuffer4 target, boolean complete) {
    if (!complete) {
      return;
    }
    target.clear();
    if (this.downloaded != null) {
      target.appendBytes(this.downloaded);
    }
    this.downloaded = null;
  }

  /** Forgets a download that failed part way. */
  protected void discardDownload(ByteBuffer4 target) {
    target.clear();
    this.downloaded = null;
  }

  protected void endDownload() {
    this.streamResponse = false;
    this.binaryResponse = false;
  }

  // ---- the XML response ----

  protected void selectXPath(String path) {
    if (!this.responseParser.select(path)) {
      throw new ParseException(600, "The element " + path + " was not found in the response.");
    }
  }

  protected boolean hasXPath(String path) {
    return this.responseParser.select(path);
  }

  protected boolean trySelectXPath(String path) {
    return hasXPath(path);
  }

  /** Puts the text at path into out and tells whether it was there. */
  protected boolean tryGetXPath(String path, ByteBuffer3 out) {
    if (!hasXPath(path)) {
      return false;
    }
    out.set(getText());
    return true;
  }

  /** Selects child number index (from 1) of the element at path. */
  protected void selectChild(String path, int index) {
    selectXPath(path);
    this.responseParser.selectChild(index);
  }

  /** Selects subPath below child number index of the element at path; none when it is not there. */
  protected void selectChildPath(String path, int index, String subPath) {
    selectChild(path, index);
    this.responseParser.selectRelative(subPath);
  }

  /** The text of the selected element; "" when none is selected. */
  protected String getText() {
    return this.responseParser.getText();
  }

  protected String xText() {
    return getText();
  }

  protected long getTextLong() {
    try {
      return Long.parseLong(getText().trim());
    }
    catch (NumberFormatException e) {
      return 0L;
    }
  }

  protected int getXPathInt() {
    return (int) getTextLong();
  }

  protected String getElementName() {
    return this.responseParser.getElementName();
  }

  protected int getChildCount() {
    return this.responseParser.getChildCount();
  }

  /** The attributes (HeaderPair) of the selected element. */
  protected Vector getAttributes() {
    return this.responseParser.getAttributes();
  }

  /** Puts the value of attribute name into out and tells whether there was one. */
  protected boolean tryGetAttribute(Vector attributes, String name, ByteBuffer3 out) {
    for (int i = 0; i < attributes.size(); i++) {
      HeaderPair pair = (HeaderPair) attributes.get(i);
      if (pair.hasName(name)) {
        out.set(pair.getValue());
        return true;
      }
    }
    return false;
  }

  // ---- the names the object-store clients use ----

  protected String xElement() {
    return getElementName();
  }

  protected int xChildCount() {
    return getChildCount();
  }

  protected long xLong() {
    return getTextLong();
  }

  protected int xInt() {
    return getXPathInt();
  }

  /** Whether the selected element's text is "true" (without regard to case). */
  protected boolean xBoolean() {
    return StringUtils.compare(getText().trim(), "true") == 0;
  }

  protected boolean xpathExists(String path) {
    return hasXPath(path);
  }

  protected boolean readXPathValue(String path, TextBuffer3 out) {
    if (!hasXPath(path)) {
      return false;
    }
    out.set(getText());
    return true;
  }

  /** Whether the element at path has subPath below it ("/Key"); the selection stays at path. */
  protected boolean hasChild(String path, String subPath) {
    boolean found = hasXPath(path + subPath);
    hasXPath(path);
    return found;
  }

  protected void selectChildAt(String path, int index) {
    selectChild(path, index);
  }

  protected void selectIndexedChild(String path, int index, String subPath) {
    selectChildPath(path, index, subPath);
  }

  /** Forgets the XML answer read last. */
  protected void resetXml() {
    this.responseParser.setInput("");
  }

  /** The Authorization value of the next request. */
  public String getAuthorization() {
    return super.getRequestBody();
  }

  public void setAuthorization(String value) {
    super.setRequestBody(value);
  }

  /** Headers added to the next request, as "Name: value" lines. */
  public String getOtherHeaders() {
    return super.getExtraHeaders();
  }

  public void setOtherHeaders(String value) {
    super.setExtraHeaders(value);
  }

  public int getFragmentSize() {
    return this.fragmentSize;
  }

  public void setFragmentSize(int size) {
    if (size <= 0) {
      throw new ParseException(202, "FragmentSize must be greater than 0.");
    }
    this.fragmentSize = size;
  }

  /** Stops the request in progress by dropping its connection. */
  public void interrupt() {
    closeConnection();
  }

  /** Forgets the headers set for the next request. */
  public void resetHeaders() {
    this.headerList.clear();
    super.setExtraHeaders("");
  }

  protected String responseHeader(String name) {
    return getResponseHeader(name);
  }

  protected void requireObjectName(String value, String message, boolean required) {
    checkRequired(value, message, required);
  }

  /** The size in bytes of a local file; 0 when there is none. */
  protected long getFileSize(String path) {
    return safeLength(path) == 0 ? 0L : new java.io.File(path).length();
  }

  /** Puts the path of a new, empty temporary file into out. */
  protected void createTempFilePath(TextBuffer3 out) {
    try {
      java.io.File file = java.io.File.createTempFile("upload", ".tmp");
      file.deleteOnExit();
      out.set(file.getAbsolutePath());
    }
    catch (java.io.IOException e) {
      throw new ParseException(e, 600, ParseException.describe(e));
    }
  }

  protected void addQueryParamIf(boolean condition, String name, int value) {
    if (condition) {
      addIntQueryParam(name, value);
    }
  }

  protected boolean isBlank(String s) {
    return (s == null) || (s.trim().length() == 0);
  }

  /** The whole number in s; 0 when it is not one. */
  protected int parseInt(String s) {
    try {
      return Integer.parseInt(s == null ? "" : s.trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  protected int safeLength(String s) {
    return textLength(s);
  }

  protected int len(String s) {
    return textLength(s);
  }

  protected int compareIgnoreCase(String a, String b) {
    return StringUtils.compare(a, b);
  }

  protected int compare(String a, String b) {
    return compareText(a, b);
  }

  protected int compareN(String a, String b, int length) {
    return comparePrefix(a, b, length);
  }

  /**
   * An XML document read from text, with one selected element. Paths are element names from the
   * root ("/Error/Code"), where "[n]" stands for the n-th child element (from 1); relative paths
   * ("/Name") go down from the selected element.
   */
  protected static class XmlReader {
    private String input = "";
    private Element root;
    private Element current;

    void setInput(String text) {
      this.input = text == null ? "" : text;
      this.root = null;
      this.current = null;
    }

    void parseInput() {
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        String text = this.input.trim();
        if ((text.length() > 0) && (text.charAt(0) == '\uFEFF')) {
          text = text.substring(1);
        }
        this.root = builder.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        this.current = this.root;
      }
      catch (Exception e) {
        throw new ParseException(e, 600, "The response is not valid XML: " + ParseException.describe(e));
      }
    }

    /** Selects the element at an absolute path and tells whether it is there. */
    boolean select(String path) {
      if (this.root == null) {
        return false;
      }
      String[] steps = StringUtils.split(path, "/");
      int i = 0;
      while ((i < steps.length) && (steps[i].length() == 0)) {
        i++;
      }
      if ((i >= steps.length) || (!steps[i].equals(this.root.getNodeName()))) {
        return false;
      }
      Element found = walk(this.root, steps, i + 1);
      if (found == null) {
        return false;
      }
      this.current = found;
      return true;
    }

    void setXPath(String path) {
      if (!select(path)) {
        this.current = null;
      }
    }

    void selectChild(int index) {
      Element child = null;
      int n = 0;
      for (Node node = this.current == null ? null : this.current.getFirstChild(); node != null; node = node.getNextSibling()) {
        if ((node instanceof Element) && (++n == index)) {
          child = (Element) node;
          break;
        }
      }
      this.current = child;
    }

    void selectRelative(String path) {
      this.current = this.current == null ? null : walk(this.current, StringUtils.split(path, "/"), 0);
    }

    private static Element walk(Element from, String[] steps, int start) {
      Element node = from;
      for (int i = start; (i < steps.length) && (node != null); i++) {
        if (steps[i].length() == 0) {
          continue;
        }
        Element next = null;
        int index = -1;
        if (steps[i].startsWith("[") && steps[i].endsWith("]")) {
          try {
            index = Integer.parseInt(steps[i].substring(1, steps[i].length() - 1).trim());
          }
          catch (NumberFormatException e) {
            index = -1;
          }
        }
        int n = 0;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (!(child instanceof Element)) {
            continue;
          }
          n++;
          if ((index > 0) ? (n == index) : child.getNodeName().equals(steps[i])) {
            next = (Element) child;
            break;
          }
        }
        node = next;
      }
      return node;
    }

    String getText() {
      return this.current == null ? "" : this.current.getTextContent();
    }

    String getElementName() {
      return this.current == null ? "" : this.current.getNodeName();
    }

    int getChildCount() {
      int n = 0;
      for (Node node = this.current == null ? null : this.current.getFirstChild(); node != null; node = node.getNextSibling()) {
        if (node instanceof Element) {
          n++;
        }
      }
      return n;
    }

    Vector getAttributes() {
      Vector list = new Vector();
      if (this.current != null) {
        NamedNodeMap attributes = this.current.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
          HeaderPair pair = new HeaderPair();
          pair.setName(attributes.item(i).getNodeName());
          pair.setValue(attributes.item(i).getNodeValue());
          list.add(pair);
        }
      }
      return list;
    }
  }
}
