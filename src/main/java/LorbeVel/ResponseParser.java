package LorbeVel;

/**
 * Receives the response of one OData request as HttpResponseHandler hands it on: the request
 * URL, the charset, content type and OData version from the headers, then the decoded body text
 * and the end of the body. By itself it keeps the body as text (getText); the OData readers
 * (ODataConnector and its subclasses) parse it instead.
 */
public class ResponseParser {
  protected boolean includeHeaders;
  protected HttpRequestExecutor response;
  protected String requestUrl;
  protected String responseCharset;
  protected String responseContentType;
  protected String protocolVersion;
  private final StringBuilder text = new StringBuilder();

  /** Whether the response headers are read together with the body. */
  public void setIncludeHeaders(boolean includeHeaders) {
    this.includeHeaders = includeHeaders;
  }

  /** The request the response comes from. */
  public void setResponse(HttpRequestExecutor response) {
    this.response = response;
  }

  public void setRequestUrl(String requestUrl) {
    this.requestUrl = requestUrl;
  }

  public void setCharset(String charset) {
    this.responseCharset = charset;
  }

  public void setContentType(String contentType) {
    this.responseContentType = contentType;
  }

  /** The OData-Version (or DataServiceVersion) header of the response. */
  public void setProtocolVersion(String version) throws ConnectorException {
    this.protocolVersion = version;
  }

  /** The next decoded characters of the body. */
  public void characters(char[] value, int offset, int length) throws Exception {
    text.append(value, offset, length);
  }

  /** Called once the whole body was received. */
  public void complete() throws ConnectorException {
  }

  /** The body received so far. */
  public String getText() {
    return text.toString();
  }
}
