package LorbeVel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * AS4 client header protocol handler.
 * <p>
 * It handles the following Connection Parameters:
 * <ul>
 * <li>AuthScheme</li>
 * <li>User</li>
 * <li>Password</li>
 * <li>PostToFile</li>
 * <li>IncludeHeaders</li>
 * <li>MessageHeaders</li>
 * <li>ResponseHeaders</li>
 * <li>ResponseFile</li>
 * </ul>
 * </p>
 *
 */
public class As4ClientHandler extends BaseComponent 
{

  // Listener for protocol events
  private EventSink2 listener;

  // Connection Parameters (e.g. PostToFile, MessageHeaders)
  private String postToFile;
  private boolean includeHeaders;
  private String messageHeaders;
  private String responseFile;
  private String responseHeaders;

  /**
   * Creates a new instance.
   * 
   * @param context owner object; used as listener when it is a EventSink2
   * @param user an optional state object
   */
  public As4ClientHandler(Object context, Object user) 
  {

    // "AS4Client" is the component name handed to the base class; the context is used as listener
    // only when it implements EventSink2.
    super("AS4Client", context, user);

    // Bind listener
    if (context instanceof EventSink2)
      this.listener = (EventSink2)context;
    else
      this.listener = null;
    
    // Initialize Connection Parameters
    this.postToFile = null;
    // Headers are included unless IncludeHeaders is set to False. The string parameters stay null
    // until set, so reading them returns null rather than "".
    this.includeHeaders = true;
    this.messageHeaders = null;
    this.responseFile = null;
    this.responseHeaders = null;

    // Done
    return;

  }

  /**
   * Adds a new header to this packet.
   * 
   * @param header the header to add
   * @param parent the parent to add it to or null
   * @return the supplied header
   */
  @Override
  protected HeaderEntry addHeader(
    AbstractHeader header, TreeNode2 parent, int size, int version) 
  {

    // Save header
    lastHeader = 
      super.addHeader(
        header, parent, size, version);

    // Done
    return lastHeader;
  }

  /**
   * Initialize session.
   */
  private void initSession() 
  {

    // The order matters: the response is prepared and its headers parsed before the body is
    // fetched and processed.
    prepareResponse();
    parseResponse();
    processResponse(getResponseBody());

    // Done
    return;
  }
  
  /**
   * Gets or sets a connection parameter.
   * 
   * @param param session parameter
   * @return parameter value or empty string
   * @throws SshException             when the response file cannot be read
   */
  @Override
  protected String configure(ParameterToken param) throws SshException
  {

    // Also support these parameter values:
    if (param.nameEquals("AuthScheme")) {
      // A parameter with no value reads the setting. One with a value sets it, and the method then
      // returns "".
      if (param.isValueless())
        return getAuthScheme() + "";
      setAuthScheme(param.asInt());
    } else if (param.nameEquals("User")) {
      if (param.isValueless())
        return getUser() + "";
      setUser(param.getRawValue());
    } else if (param.nameEquals("Password")) {
      if (param.isValueless())
        return getPassword() + "";
      setPassword(param.getRawValue());
    } else if (param.nameEquals("PostToFile")) {
      if (param.isValueless())
        return postToFile;
      postToFile = param.getRawValue();
    } else if (param.nameEquals("IncludeHeaders")) {
      if (param.isValueless())
        return includeHeaders ? "True" : "False";
      includeHeaders = param.asBoolean();
    } else if (param.nameEquals("MessageHeaders") && param.isValueless()) {
      return messageHeaders;
    } else if (param.nameEquals("ResponseHeaders")) {
      if (param.isValueless())
        return responseHeaders;
      responseHeaders = param.getRawValue();
    } else if (param.nameEquals("ResponseFile")) {
      if (param.isValueless())
        return responseFile;
      // Setting ResponseFile loads the response at once: first the headers, then the body through
      // initSession.
      InputStream in = null;
      responseFile = param.getRawValue();
      try {

        // Open response file and decode headers
        in = new FileInputStream(responseFile);
        // Headers are read from the file only when ResponseHeaders is empty. Otherwise the
        // supplied headers are used and the stream is read from its first byte.
        if (StringUtil.isNullOrEmpty(responseHeaders)) {
          responseHeaders = "";
          do {
            String line = readLine(in);
            // An empty line ends the header block. The loop also stops once no bytes are
            // available, so a file holding only headers is accepted.
            if (line.length() <= 0)
              break;
            responseHeaders += line;
            // Each line is rejoined with CRLF, e.g. two lines give "A: 1\r\nB: 2\r\n".
            responseHeaders += "\r\n";
          } while (in.available() > 0);
        }
        setHeaders(responseHeaders);
        // This is set before initSession so the body is read from the position just after the
        // headers.
        responseStream = in;
        // Get response from stream
        initSession();

      } catch (final Exception ex) {
        // Any failure, including one from initSession, reaches the caller as an SshException.
        throw new SshException(ex);
      } finally {
        // The file is closed before configure returns, so responseStream must be consumed within
        // initSession.
        if (in != null)
          try {
            in.close();
          } catch (IOException ex) {
            // ignore
          }
      }
    } else
      return super.configure(param);

    // Done
    return "";
  }

  /**
   * These overrides add nothing to the base behavior.
   */
  @Override
  protected void handleHeaders() 
  {

    super.handleHeaders();

    // Done
    return;
  }

  @Override
  protected void handleContent() 
  {

    super.handleContent();
    
    // Done
    return;
  }

  /**
   * Forward received name/value pair data to listener.
   * 
   * @param name
   * @param value 
   */
  @Override
  public void recordAttribute(String name, String value) 
  {

    // Notify listener
    super.recordAttribute(name, value);
    // Here the base class records the pair before the listener sees it.
    if (listener != null)
      listener.onPair(name, value);

    // Done
    return;
  }

  /**
   * Forward received triple data to listener.
   */
  @Override
  public void recordEntry(String fullType, String format, String language, String content)
  {

    // Notify listener
    if (listener != null)
      listener.onQuad(fullType, format, language, content);
    // Unlike recordAttribute, the listener sees the entry before the base class records it.
    super.recordEntry(
      fullType, format, language, content);

    // Done
    return;
  }

  /**
   * Forward received BLOB data to listener.
   */
  @Override
  public void recordBytes(
    String fullType, 
    String format, 
    String contentType, 
    byte[] content)
  {

    // Notify listener
    if (listener != null)
      listener.onBinary(fullType, format, contentType, content);
    super.recordBytes(fullType, format, contentType, content);

    // Done
    return;
  }
  
  /**
   * Forward received indexed data to listener.
   */
  @Override
  public void fireIndexed(int index, String content)
  {    
    
    // Notify listener
    if (listener != null)
      listener.onLevelMessage(index, content);
    
    // Done
    return;
  }
  
  /**
   * Forward received indexed alt
   */
  @Override
  public void fireIndexedAlt(int index, String altContent)
  {    
    
    // Notify listener
    if (listener != null)
      listener.onWarningMessage(index, altContent);
    
    // Done
    return;
  }
  
  /**
   * Forward return code event to listener
   */
  @Override
  public void fireCode(int code)
  {    
    
    // Notify listener
    if (listener != null)
      listener.onCode(code);
    
    // Done
    return;
  }
  
  /**
   * Forward received tagged data to listener.
   */
  @Override
  public void fireTagged(int tag, String data)
  {    
    
    // Notify listener
    if (listener != null)
      listener.onErrorMessage(tag, data);
    
    // Done
    return;
  }
  
  /**
   * Forward received named pair data to listener
   */
  @Override
  public void fireNamedPair(String fullType, String data)
  {    
    
    // Notify listener
    if (listener != null)
      listener.onNamedPair(fullType, data);
    
    // Done
    return;
  }
  
  /**
   * Forward received named data to listener.
   */
  @Override
  public void fireRecord(
    String fullType,
    String equals,
    String format,
    String language,
    String contentType,
    boolean content)
  {    
  
    // Notify listener
    if (listener != null)
      listener.onSextet(fullType, equals, format, language, contentType, content);
    
    // Done
    return;
  }
  
  /**
   * The close code reaches the listener through onNumber.
   */
  @Override
  public void fireClose(int code) {    
  
    // Notify listener
    if (listener != null)
      listener.onNumber(code);
    
    // Done
    return;
  }
  
  @Override
  public void fireBinary(int fullTypeId, long total, int count, byte[] data)
  {
  
    // Notify listener
    if (listener != null)
      listener.onFrame(fullTypeId, total, count, data);
    
    // Done
    return;
  }
  
  /**
   * The fire methods and recordArray only notify the listener and never call the base class;
   * without a listener the data is dropped.
   */
  @Override
  public void recordArray(String fullType, String[] equals, String format, boolean[] data)
  {
  
    // Notify listener
    if (listener != null)
      listener.onArray(fullType, equals, format, data);
    
    // Done
    return;
  }
}
