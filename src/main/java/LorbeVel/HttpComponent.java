package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the REST storage components (the Google Drive connector): settings read and written by
 * name through getConfigValue/getProperty, the URL, query parameters, extra headers, content type,
 * authorization and body of one request, sent through HttpRequest and HttpRequestExecutor. The
 * status line, response headers and body stay readable until the next request. A status of 300 or
 * more is handed to parseErrorResponse, which subclasses override to raise the service's message.
 * Uploads go out in fragments of FragmentSize bytes through uploadChunk.
 */
public class HttpComponent {

  /** HTTP methods by the numbers the subclasses pass to execute and sendRequest. */
  private static final String[] METHODS = {"", "GET", "POST", "HEAD", "DELETE", "PUT", "OPTIONS", "PATCH", "TRACE", "POST"};

  protected final Object config;
  /**
   * False while the component is being constructed and true from the first resetAll on, so a reset
   * sets up again what the constructors set up.
   */
  protected boolean initialized;
  /** Keeps the connection open between requests when true; otherwise it is closed after each one. */
  protected boolean persistent;
  /** The Range header of the next request ("bytes=0-99"); cleared when the request is finished. */
  protected ByteBuffer3 range = new ByteBuffer3();
  /** The query parameters (HeaderPair) of the next request, in order. */
  protected Vector queryParams = new Vector();
  /** How much of the current upload the server holds. */
  protected long uploadOffset;
  /** The size of the fragments uploadStream sends. */
  protected int fragmentSize;
  /** Reads JSON responses; reset by resetParser. */
  protected JsonReader jsonParser;

  private ByteBuffer3 url = new ByteBuffer3();
  private ByteBuffer3 contentType = new ByteBuffer3();
  private ByteBuffer3 authorization = new ByteBuffer3();
  private ByteBuffer3 extraHeaders = new ByteBuffer3();
  private ByteBuffer3 accept = new ByteBuffer3();
  private ByteBuffer3 userAgent = new ByteBuffer3();
  private byte[] postData;
  private int timeout;
  private int logLevel;
  /** DetectThreadInterrupt: an interrupted calling thread stops the request before it is sent. */
  private boolean detectThreadInterrupt;
  /** SSLIncludeCertChain: the server certificate is reported with its chain. */
  private boolean sslIncludeCertChain;
  private int httpVersion;
  private int followRedirects;
  private int transferredDataLimit;
  private boolean finished = true;
  private HttpRequestExecutor executor;
  private String statusLine = "";
  private int statusCode;
  private Hashtable responseHeaders = new Hashtable();
  private ResponseBuffer response = new ResponseBuffer();

  public HttpComponent(Object listener, Object config) {
    this.config = config;
    this.jsonParser = new JsonReader(null, config);
    resetComponent();
  }

  private void resetComponent() {
    this.persistent = false;
    this.timeout = 60;
    this.logLevel = 1;
    this.fragmentSize = 10485760;
    this.uploadOffset = 0L;
    this.contentType.clear();
    this.accept.clear();
    this.userAgent.clear();
    this.authorization.clear();
    this.url.clear();
    this.httpVersion = 1;
    this.followRedirects = 0;
    this.transferredDataLimit = 0;
    this.postData = null;
    this.extraHeaders.clear();
    this.queryParams.clear();
    this.range.clear();
    clearResponse();
  }

  /** Returns every setting to its default and forgets the last response. */
  public void resetAll() {
    this.initialized = true;
    closeConnection();
    resetComponent();
  }

  /**
   * Reads or writes one setting: "Name" returns its value, "Name=Value" sets it and returns "".
   */
  protected String getConfigValue(ParameterToken setting) {
    return getProperty(setting);
  }

  /** The LogLevel setting: 0 none, 1 info, 2 verbose, 3 debug. */
  protected int getLogLevel() {
    return this.logLevel;
  }

  /** True while no request is being sent or read. */
  public boolean isFinished() {
    return this.finished;
  }

  /**
   * Ends the request in progress as far as listeners are concerned, so events held back while it
   * ran (see isFinished) go through.
   */
  public void flushPending() {
    this.finished = true;
  }

  /** Closes the connection and ends the request in progress. */
  public void closeResources() {
    closeConnection();
    this.finished = true;
  }

  /**
   * The settings every component has; subclasses handle their own names first and pass the rest
   * here. An unknown name is an error.
   */
  protected String getProperty(ParameterToken attribute) throws ParseException {
    if (attribute.nameEquals("Accept")) {
      if (attribute.isValueless()) {
        return this.accept.get();
      }
      this.accept.set(attribute.getValue());
    }
    else if (attribute.nameEquals("Authorization")) {
      if (attribute.isValueless()) {
        return getRequestBody();
      }
      setRequestBody(attribute.getValue());
    }
    else if (attribute.nameEquals("ContentType")) {
      if (attribute.isValueless()) {
        return getContentType();
      }
      setContentType(attribute.getValue());
    }
    else if (attribute.nameEquals("FragmentSize")) {
      if (attribute.isValueless()) {
        return "" + this.fragmentSize;
      }
      if (attribute.asInt() <= 0) {
        throw new ParseException(202, "FragmentSize must be greater than 0.");
      }
      this.fragmentSize = attribute.asInt();
    }
    else if (attribute.nameEquals("FollowRedirects")) {
      if (attribute.isValueless()) {
        return "" + this.followRedirects;
      }
      this.followRedirects = attribute.asInt();
    }
    else if (attribute.nameEquals("TransferredDataLimit")) {
      if (attribute.isValueless()) {
        return "" + this.transferredDataLimit;
      }
      this.transferredDataLimit = attribute.asInt();
    }
    else if (attribute.nameEquals("KeepAlive")) {
      if (attribute.isValueless()) {
        return this.persistent ? "True" : "False";
      }
      this.persistent = attribute.asBoolean();
    }
    else if (attribute.nameEquals("DetectThreadInterrupt")) {
      if (attribute.isValueless()) {
        return this.detectThreadInterrupt ? "True" : "False";
      }
      this.detectThreadInterrupt = attribute.asBoolean();
    }
    else if (attribute.nameEquals("SSLIncludeCertChain")) {
      if (attribute.isValueless()) {
        return this.sslIncludeCertChain ? "True" : "False";
      }
      this.sslIncludeCertChain = attribute.asBoolean();
    }
    else if (attribute.nameEquals("LogLevel")) {
      if (attribute.isValueless()) {
        return "" + this.logLevel;
      }
      this.logLevel = attribute.asInt();
    }
    else if ((attribute.nameEquals("StatusLine")) && (attribute.isValueless())) {
      return getStatusLine();
    }
    else if ((attribute.nameEquals("StatusCode")) && (attribute.isValueless())) {
      return "" + this.statusCode;
    }
    else if ((attribute.nameEquals("ResponseHeader")) && (attribute.isValueless())) {
      return getResponseHeader(attribute.getIndexText());
    }
    else if ((attribute.nameEquals("TransferredData")) && (attribute.isValueless())) {
      return getResponseText();
    }
    else if (attribute.nameEquals("Timeout")) {
      if (attribute.isValueless()) {
        return "" + this.timeout;
      }
      this.timeout = attribute.asInt();
    }
    else if (attribute.nameEquals("UserAgent")) {
      if (attribute.isValueless()) {
        return this.userAgent.get();
      }
      this.userAgent.set(attribute.getValue());
    }
    else {
      throw new ParseException(201, "Unknown configuration setting: '" + attribute.getName() + "'.");
    }
    return "";
  }

  /** The User-Agent of the requests ("" for the default). */
  public String getUserAgent() {
    return this.userAgent.get();
  }

  /** 1 for HTTP/1.1, 2 for HTTP/2. */
  public void setHttpVersion(int version) {
    if ((version < 1) || (version > 2)) {
      throw new ParseException(202, "HttpVersion must be 1 or 2.");
    }
    this.httpVersion = version;
  }

  public String getContentType() {
    return this.contentType.get();
  }

  public void setContentType(String value) {
    this.contentType.set(value);
  }

  /** The Authorization value of the requests ("Bearer token"; a bare token gets "Bearer "). */
  public void setRequestBody(String value) {
    this.authorization.set(value);
  }

  public String getRequestBody() {
    return this.authorization.get();
  }

  public void setRangeHeader(String value) {
    this.range.set(value);
  }

  /** Headers added to the next request, as "Name: value" lines separated by CRLF. */
  public void setExtraHeaders(String value) {
    this.extraHeaders.set(value);
  }

  public String getExtraHeaders() {
    return this.extraHeaders.get();
  }

  protected void setUrl(String value) {
    this.url.set(value);
  }

  protected String getUrl() {
    return this.url.get();
  }

  /** The body of the next request: length bytes of data from offset. */
  protected void setPostData(byte[] data, int offset, int length) {
    if ((data == null) || (length <= 0)) {
      this.postData = null;
      return;
    }
    this.postData = new byte[length];
    System.arraycopy(data, offset, this.postData, 0, length);
  }

  protected void addQueryParam(String name, String value) {
    HeaderPair pair = new HeaderPair();
    pair.setName(name);
    pair.setValue(value);
    this.queryParams.addElement(pair);
  }

  public String getStatusLine() {
    return this.statusLine;
  }

  /** Replaces the status line kept from the last response ("" forgets it). */
  protected void setStatusText(String value) {
    this.statusLine = value == null ? "" : value;
  }

  /** A header of the last response, by name without regard to case; "" when it was not sent. */
  public String getResponseHeader(String name) {
    if (name == null) {
      return "";
    }
    Object value = this.responseHeaders.get(name.toLowerCase());
    return value == null ? "" : value.toString();
  }

  /** The headers of the last response, keyed in lower case. */
  protected Hashtable getResponseHeaderTable() {
    return this.responseHeaders;
  }

  /** The status line and headers of the last response, one "Name: value" line each. */
  String getTransferredHeaders() {
    StringBuilder sb = new StringBuilder(getStatusLine());
    for (Enumeration e = getResponseHeaderTable().keys(); e.hasMoreElements();) {
      String name = String.valueOf(e.nextElement());
      sb.append("\r\n").append(name).append(": ").append(getResponseHeader(name));
    }
    return sb.toString();
  }

  /** The body of the last response. */
  protected byte[] getResponseData() {
    return this.response.getBytes();
  }

  /** The name of an HTTP method number (1 GET, 2 POST, 3 HEAD, 4 DELETE, 5 PUT, 6 OPTIONS, 7 PATCH). */
  protected static String methodName(int method) {
    if ((method < 1) || (method >= METHODS.length)) {
      throw new ParseException(202, "Invalid HTTP method: " + method + ".");
    }
    return METHODS[method];
  }

  /** The body of the last response as text. */
  protected String getResponseText() {
    return this.response.getText();
  }

  /**
   * Sends a request to path with the given method and body and reads the answer. Subclasses
   * override it to build the URL and authorize the request; this one sends path as it is.
   */
  protected void sendRequest(String path, int method, byte[] content, int contentLen, boolean readResponse) {
    if (contentLen < 0) {
      contentLen = content.length;
    }
    try {
      setUrl(path);
      setPostData(content, 0, contentLen);
      execute(method, readResponse);
    }
    finally {
      if (!this.persistent) {
        closeConnection();
      }
      resetRequest();
      finishRequest();
    }
  }

  /**
   * Sends the request set up by setUrl, setPostData and the headers. With readResponse the body is
   * kept for getResponseText; a status of 300 or more goes to parseErrorResponse.
   */
  protected void execute(int method, boolean readResponse) {
    String methodText = methodName(method);
    if (this.detectThreadInterrupt && Thread.currentThread().isInterrupted()) {
      throw new ParseException(600, "The request was interrupted.");
    }
    clearResponse();
    this.finished = false;
    try {
      HttpRequest request = new HttpRequest();
      request.setUrl(this.url.get());
      request.setMethod(methodText);
      request.setContentType(this.contentType.get());
      request.setTimeout(this.timeout);
      request.setVerbosityLevel(this.logLevel);
      request.setUseKeepAlive(this.persistent);
      request.setHttpVersion(this.httpVersion == 2 ? "2.0" : "1.1");
      // FollowRedirects 0 never follows a redirect; any other value follows them.
      request.setMaxRedirects(this.followRedirects == 0 ? 0 : 20);
      if (this.transferredDataLimit > 0) {
        request.setTransferDataLimitValue(this.transferredDataLimit);
      }
      if (this.accept.length() > 0) {
        request.setAccept(this.accept.get());
      }
      if (this.userAgent.length() > 0) {
        request.setUserAgent(this.userAgent.get());
      }
      if (this.authorization.length() > 0) {
        String value = this.authorization.get();
        request.setAuthorization(value.indexOf(' ') > 0 ? value : "Bearer " + value);
      }
      if (this.range.length() > 0) {
        request.addHeader("Range", this.range.get());
      }
      String[] lines = StringUtils.split(this.extraHeaders.get(), "\n");
      for (int i = 0; i < lines.length; i++) {
        int colon = lines[i].indexOf(':');
        if (colon > 0) {
          request.addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
        }
      }
      configureRequest(request);
      HttpRequestExecutor sender = new HttpRequestExecutor(request, false);
      this.executor = sender;
      if (this.postData != null) {
        sender.setBodyBytes(this.postData);
      }
      sender.setListener(this.response);
      sender.sendRequest(methodText);
      this.statusCode = sender.getStatusCode();
      this.statusLine = sender.getStatusLine();
      this.responseHeaders = sender.getResponseHeaders();
    }
    catch (ConnectorException e) {
      throw new ParseException(e, 600, ParseException.describe(e));
    }
    finally {
      this.finished = true;
    }
    if (this.statusCode >= 300) {
      ByteBuffer3 content = new ByteBuffer3();
      content.set(getResponseText());
      parseErrorResponse(content);
    }
    if (!readResponse) {
      this.response = new ResponseBuffer();
    }
  }

  /** Adds the connection settings of subclasses (credentials, proxy, certificates) to a request. */
  protected void configureRequest(HttpRequest request) throws ConnectorException {
  }

  /** Raises the error of a response whose status is 300 or more; content is its body. */
  protected void parseErrorResponse(ByteBuffer3 content) {
    String text = content.get().trim();
    throw new ParseException(600, this.statusLine + (text.length() > 0 ? ": " + text : ""));
  }

  /**
   * Sends total bytes read from in, in fragments of FragmentSize bytes, through uploadChunk,
   * starting at uploadOffset; the listener is told the progress and may cancel.
   */
  protected void uploadStream(java.io.InputStream in, long total) {
    ByteBuffer4 chunk = new ByteBuffer4();
    byte[] block = new byte[this.fragmentSize];
    try {
      while (this.uploadOffset < total) {
        int want = (int) Math.min(this.fragmentSize, total - this.uploadOffset);
        int got = 0;
        while (got < want) {
          int n = in.read(block, got, want - got);
          if (n < 0) {
            break;
          }
          got += n;
        }
        if (got <= 0) {
          throw new ParseException(600, "The upload data ended before " + total + " bytes were read.");
        }
        chunk.clear();
        chunk.appendRange(block, 0, got);
        long before = this.uploadOffset;
        uploadChunk(chunk, total);
        if (this.uploadOffset <= before) {
          this.uploadOffset = before + got;
        }
        boolean[] cancel = new boolean[1];
        notifyProgress((int) Math.min(Integer.MAX_VALUE, this.uploadOffset), (int) Math.min(Integer.MAX_VALUE, total), cancel);
        if (cancel[0]) {
          throw new ParseException(600, "The upload was cancelled.");
        }
      }
    }
    catch (java.io.IOException e) {
      throw new ParseException(e, 600, ParseException.describe(e));
    }
  }

  /** Sends one fragment of an upload; subclasses add the range headers their service wants. */
  protected void uploadChunk(ByteBuffer4 payload, long total) {
    sendRequest(this.url.get(), 5, payload.toBytes(), payload.length(), true);
  }

  /** Told the progress of a transfer; cancel[0] = true stops it. Ignored here. */
  public void notifyProgress(int current, int total, boolean[] cancel) {
  }

  /** Drops the connection of the last request. */
  protected void closeConnection() {
    if (this.executor != null) {
      this.executor.close();
      this.executor = null;
    }
  }

  /** Forgets the body and extra headers of the request just sent. */
  protected void resetRequest() {
    this.postData = null;
    this.extraHeaders.clear();
  }

  /** Clears the per-request state (query parameters, range) once a request is done. */
  protected void finishRequest() {
    this.queryParams.clear();
    this.range.clear();
  }

  private void clearResponse() {
    this.statusLine = "";
    this.statusCode = 0;
    this.responseHeaders = new Hashtable();
    this.response = new ResponseBuffer();
  }

  /** Starts the JSON reader afresh for a new response. */
  protected void resetParser() {
    this.jsonParser = new JsonReader(null, this.config);
  }

  /** Compares two texts with regard to case; 0 when equal. */
  protected int compareText(String a, String b) {
    return StringUtils.compare(a, b, true);
  }

  protected int textLength(String s) {
    return s == null ? 0 : s.length();
  }

  /** Adds the parts of text between separators to parts and returns how many there are. */
  protected int split(String text, String separator, StringList parts) {
    String[] pieces = StringUtils.split(text, separator);
    for (int i = 0; i < pieces.length; i++) {
      parts.add(pieces[i]);
    }
    return pieces.length;
  }

  /** A DocumentReader that loads text and selects paths, failing when the path is not there. */
  protected static class JsonReader extends DocumentReader {
    JsonReader(Object sink, Object owner) {
      super(sink, owner);
    }

    void load(String text) {
      setInput(text);
    }

    /** The JSON text written so far. */
    String getContent() {
      return getOutput();
    }

    void select(String path) {
      if (!moveTo(path)) {
        throw new ParseException(600, "The path " + path + " was not found in the response.");
      }
    }
  }
}
