package LorbeVel;

import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

/**
 * Wraps an {@link HttpRequest} engine and forwards its events to a {@link FtpDataSink}.
 */
public class SecureSession implements ResponseSink {

  /**
   * The wrapped engine.
   */
  private HttpEngine engine = null;

  /**
   * The listener instance
   */
  private FtpDataSink listener = null;

  /**
   * Constructs a new default instance
   */
  public SecureSession() {
    this(null);
  }

  /**
   * Constructs a new instance
   * 
   * @param listener the listener instance
   */
  public SecureSession(FtpDataSink listener) {
    this(listener, null);
  }

  /**
   * Constructs a new instance with the given containing object.
   * 
   * @param listener the listener instance
   * @param container the containing object, or null to use this instance
   */
  public SecureSession(FtpDataSink listener, Object container) {
    this.listener = listener;
    try {
      // The engine reports its events back through this instance; the container defaults to this
      // instance when none is given.
      this.engine = new HttpEngine(this, container != null ? container : this);
      // The defaults below are applied while the engine's initializing flag is set; keep-alive is
      // on, and port 0 and timeout 0 are the starting values.
      this.engine.initializing = true;
      this.engine.setConnected(false);
      this.engine.setLogin("");
      this.engine.setKeepAlive(true);
      this.engine.setPassword("");
      this.engine.setAuthMode(0);
      this.engine.setPort(0);
      this.engine.setDomain("");
      this.engine.setAgent("");
      this.engine.setUserName("");
      this.engine.setSslMode(0);
      this.engine.setTimeout(60);
      this.engine.setTimeoutMillis(0L);
      this.engine.setReferer("");
      this.engine.setContentType("");
    } catch (SshException e) {
      // defaults that could not be applied are left unset
    }
    // If a default setter throws, the remaining defaults are skipped, but construction still
    // succeeds.
    this.engine.initializing = false;
  }

  /**
   * Set the listener instance
   * 
   * @param listener the listener instance
   */
  public void setListener(FtpDataSink listener) {
    this.listener = listener;
  }

  /**
   * Set new username
   * 
   * @param settingValue the new value
   */
  public void setUsername(String settingValue) {
    try {
      engine.setLogin(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Returns the status line of the engine.
   * 
   * @return the status line
   */
  public String getStatusText() {
    return engine.getStatusLine();
  }

  /**
   * Sets the authentication password.
   * 
   * @param settingValue the new value
   */
  public void setPassword(String settingValue) {
    try {
      engine.setPassword(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Retrieve current timeout value
   * 
   * @return the timeout
   */
  public int getTimeout() {
    return engine.getTimeout();
  }

  /**
   * Defines the authentication mode
   * 
   * @param settingValue the new value
   */
  public void setAuthMode(int settingValue) {
    try {
      engine.setAuthMode(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Determines whether we are connected
   * 
   * @return true if connected
   */
  public boolean isConnected() {
    return engine.isConnected();
  }

  /** True while no request is in progress. */
  public boolean isIdle() {
    return !engine.isConnected();
  }

  public String getPassword() {
    return engine.getPassword();
  }

  /**
   * Gets the remote host address.
   * 
   * @return the host
   */
  public String getHost() {
    return engine.getHost();
  }

  /**
   * Sets the remote host address.
   * 
   * @param settingValue the new value
   */
  public void setHost(String settingValue) {
    try {
      engine.setHost(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Deletes the cookie list
   */
  public void clearEntries() {
    // Changes the engine's cookie list directly.
    engine.getCookieList().clear();
  }

  /**
   * Adds a new cookie at the end of the list
   * 
   * @param key is the cookie name
   * @param value is the cookie value
   */
  public void addEntry(String key, String value) {
    // Cookies are appended, so adding the same name twice keeps both entries.
    engine.getCookieList().add(new Cookie(key, value));
  }

  /**
   * Assigns new firewall settings to the engine
   */
  public void resetFirewall() {
    try {
      // This only installs fresh firewall settings, which discards the earlier firewall values; it
      // does not connect.
      engine.setFirewall(new FirewallSettings());
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the firewall auto detection flag.
   * 
   * @param settingValue the new value
   */
  public void setFirewallAutoDetect(boolean settingValue) {
    try {
      // This and the following firewall setters work on the object installed by resetFirewall.
      engine.getFirewall().setAutoDetect(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the firewall type setting
   * 
   * @param settingValue the new value
   */
  public void setFirewallType(int settingValue) {
    try {
      engine.getFirewall().setType(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the firewall host address
   * 
   * @param settingValue the new value
   */
  public void setFirewallHost(String settingValue) {
    try {
      engine.getFirewall().setHost(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the firewall password
   * 
   * @param settingValue the new value
   */
  public void setFirewallPassword(String settingValue) {
    try {
      engine.getFirewall().setPassword(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the firewall port setting
   * 
   * @param settingValue the new value
   */
  public void setFirewallPort(int settingValue) {
    try {
      engine.getFirewall().setPort(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the firewall user name
   * 
   * @param settingValue the new value
   */
  public void setFirewallUser(String settingValue) {
    try {
      engine.getFirewall().setUser(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Gets the current mode
   * 
   * @return the mode
   */
  public int getMode() {
    return engine.getMode();
  }

  /**
   * Sets the remote host port number
   * 
   * @param settingValue the new value
   */
  public void setPort(int settingValue) {
    try {
      engine.setPort(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Gets the label string
   * 
   * @return the label
   */
  public String getLabel() {
    return engine.getLabel();
  }

  /**
   * Sets the label string
   * 
   * @param settingValue the new value
   */
  public void setLabel(String settingValue) {
    try {
      engine.setLabel(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the certificate
   * 
   * @param settingValue the new value
   */
  public void setCertificate(String settingValue) {
    try {
      engine.setCertificate(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Returns true if the connection is secure
   * 
   * @return true if secure
   */
  public boolean isSecure() {
    return engine.isSecure();
  }

  /**
   * Sets the realm string
   * 
   * @param settingValue the new value
   */
  public void setRealm(String settingValue) {
    try {
      engine.setAuthRealm(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Set a new domain name
   * 
   * @param settingValue the new value
   */
  public void setDomain(String settingValue) {
    try {
      engine.setDomain(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Set a scheme string
   * 
   * @param settingValue the new value
   */
  public void setScheme(String settingValue) {
    try {
      engine.setScheme(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the alternate name.
   * 
   * @param settingValue the new value
   */
  public void setAltName(String settingValue) {
    try {
      engine.setAlternateName(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Returns the number of response headers
   * 
   * @return the number of headers
   */
  public int getEntryCount() {
    return engine.getHeaderList().size();
  }

  /**
   * Returns the name of the header at the given index
   * 
   * @param index The entry index
   * @return the header name
   */
  public String getEntryName(int index) {
    // The index is passed straight to the header list, so an index outside 0..getEntryCount()-1
    // throws from the list itself.
    return engine.getHeaderList().get(index).getName();
  }

  /**
   * Gets the value of the header at the given index
   * 
   * @param index the index number
   * @return the header value
   */
  public String getEntryValue(int index) {
    return engine.getHeaderList().get(index).getValue();
  }

  /**
   * Get the user name
   * 
   * @return the user name
   */
  public String getUserName() {
    return engine.getUserName();
  }

  /**
   * Defines the agent string.
   * 
   * @param settingValue the new value
   */
  public void setAgent(String settingValue) {
    try {
      engine.setAgent(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * The content
   * 
   * @return the data
   */
  public byte[] getData() {
    return engine.getData();
  }

  /**
   * Sets a copy of the data sent with the request
   * 
   * @param content The content
   */
  public void setData(byte[] content) {
    try {
      // The array is cloned, so later changes to the caller's array do not alter the request body;
      // null is passed on as null.
      engine.setData(null == content ? null : content.clone());
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the proxy host and port.
   * 
   * @param host the proxy host.
   * @param port the proxy port.
   */
  public void setProxyHostAndPort(String host, int port) {
    try {
      // Replaces the whole proxy object, so the proxy settings made earlier through the setProxy
      // methods are not kept.
      engine.setProxy(new ProfileProvider(host, port));
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the proxy authentication scheme.
   * 
   * @param settingValue the new value.
   */
  public void setProxyAuthScheme(int settingValue) {
    try {
      engine.getProxy().setScheme(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the proxy auto detection flag.
   * 
   * @param settingValue the new value.
   */
  public void setProxyAutoDetect(boolean settingValue) {
    try {
      engine.getProxy().setAutoDetect(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the proxy password.
   * 
   * @param settingValue the new value.
   */
  public void setProxyPassword(String settingValue) {
    try {
      engine.getProxy().setPassword(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the proxy port.
   * 
   * @param settingValue the new value.
   */
  public void setProxyPort(int settingValue) {
    try {
      engine.getProxy().setPort(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the proxy server.
   * 
   * @param settingValue the new value.
   */
  public void setProxyServer(String settingValue) {
    try {
      engine.getProxy().setHost(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the proxy SSL setting.
   * 
   * @param settingValue the new value.
   */
  public void setProxySsl(int settingValue) {
    try {
      engine.getProxy().setMode(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the proxy user.
   * 
   * @param settingValue the new value.
   */
  public void setProxyUser(String settingValue) {
    try {
      engine.getProxy().setUsername(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the proxy host
   * 
   * @param settingValue the new value
   */
  public void setProxy(String settingValue) {
    try {
      // This sets only the engine's proxy host, unlike setProxyHostAndPort, which replaces the
      // whole proxy object.
      engine.setProxyHost(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the accepted server certificate
   * 
   * @param certificate the certificate value
   */
  public void setServerCert(String certificate) {
    try {
      // This single-value form replaces any server certificate set by the store form, and the
      // reverse.
      engine.setServerCert(new Certificate2(certificate));
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the accepted server certificate from a store
   * 
   * @param storeType the store type
   * @param store the store
   * @param storePassword the store password
   * @param subject the certificate subject
   */
  public void setServerCert(int storeType, String store, String storePassword, String subject) {
    try {
      engine.setServerCert(new Certificate2(storeType, store, storePassword, subject));
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the client certificate from a store
   * 
   * @param storeType the store type
   * @param store the store
   * @param storePassword the store password
   * @param subject the certificate subject
   */
  public void setClientCert(int storeType, String store, String storePassword, String subject) {
    try {
      engine.setClientCert(new Certificate2(storeType, store, storePassword, subject));
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the SSL mode.
   * 
   * @param settingValue the new value
   */
  public void setSslMode(int settingValue) {
    try {
      engine.setSslMode(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Retrieves the agent string
   * 
   * @return the agent
   */
  public String getAgent() {
    return engine.getAgent();
  }

  /**
   * Sets the timeout, in seconds (0 for none)
   * 
   * @param settingValue the new value
   */
  public void setTimeout(int settingValue) {
    try {
      engine.setTimeout(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Returns the port
   * 
   * @return the port
   */
  public int getPort() {
    return engine.getPort();
  }

  /**
   * Returns the data the last request received.
   * 
   * @return the data received
   */
  public byte[] getTransferredData() {
    return engine.getTransferredData();
  }

  /**
   * Sets the timeout in milliseconds
   * 
   * @param settingValue the new value
   */
  public void setTimeoutMillis(long settingValue) {
    try {
      engine.setTimeoutMillis(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Gets the request line
   * 
   * @return the request line
   */
  public String getRequestLine() {
    return engine.getRequestLine();
  }

  /**
   * Gets the response text
   * 
   * @return the response text
   */
  public String getResponseText() {
    return engine.getResponseText();
  }

  /**
   * Sets the URL of the request
   * 
   * @param settingValue the new value
   */
  public void setUrl(String settingValue) {
    try {
      engine.setUrl(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Retrieves the path and query of the URL
   * 
   * @return the path, with the query if any
   */
  public String getUrlPath() {
    return engine.getUrlPath();
  }

  /**
   * Defines the accepted types
   * 
   * @param settingValue the new value
   */
  public void setAccept(String settingValue) {
    try {
      engine.setAccept(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the accepted language
   * 
   * @param settingValue the new value
   */
  public void setAcceptLanguage(String settingValue) {
    try {
      engine.setAcceptLanguage(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Retrieves the charset
   * 
   * @return the charset
   */
  public String getCharset() {
    return engine.getCharset();
  }

  /**
   * Sets the content type setting
   * 
   * @param settingValue the new value
   */
  public void setContentType(String settingValue) {
    try {
      engine.setContentType(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Gets the underlying socket.
   * 
   * @return the socket
   */
  public SSLSocket getSocket() {
    return engine.getSocket();
  }

  /**
   * Gets the Option string
   * 
   * @param code the option key
   * @return the Option string
   */
  public String getOptionString(String code) {
    try {
      return engine.getOption(code);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the accepted encoding
   * 
   * @param settingValue the new value
   */
  public void setAcceptEncoding(String settingValue) {
    try {
      engine.setAcceptEncoding(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sends the request
   */
  public void sendRequest() {
    try {
      engine.sendRequest();
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sends a GET request for the given URL
   * 
   * @param url the URL to get
   */
  public void get(String url) {
    try {
      engine.get(url);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the pragma header field
   * 
   * @param settingValue the new value
   */
  public void setPragma(String settingValue) {
    try {
      engine.setPragma(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Closes the engine.
   */
  public void close() {
    try {
      // This closes the engine; it does not clear its settings.
      engine.close();
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the user agent header field
   * 
   * @param settingValue the new value
   */
  public void setUserAgent(String settingValue) {
    try {
      engine.setUserAgent(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the custom header string
   * 
   * @param settingValue the new value
   */
  public void setCustomHeader(String settingValue) {
    try {
      engine.setCustomHeader(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Flushes the engine
   * 
   */
  public void flush() {
    try {
      engine.flush();
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Writes the body data to the passed stream
   * 
   * @param stream the target stream
   */
  public void writeTo(OutputStream stream) {
    try {
      engine.writeTo(stream);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Reads content data from the passed stream
   * 
   * @param stream the source stream
   */
  public void readFrom(InputStream stream) {
    try {
      engine.readFrom(stream);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Forwards the event to the listener
   */
  @Override
  public void onConnected(int statusCode, String description) {
    if (listener != null)
      listener.onConnected(statusCode, description);

  }

  /**
   * Forwards the event to the listener
   */
  @Override
  public void onConnectionStatus(String event, int statusCode, String description) {
    if (listener != null)
      listener.onConnectionStatus(event, statusCode, description);

  }

  /**
   * Forwards the event to the listener
   */
  @Override
  public void onDisconnected(int statusCode, String description) {
    if (listener != null)
      listener.onDisconnected(statusCode, description);

  }

  /**
   * Forwards the event to the listener
   */
  @Override
  public void onEndTransfer(int direction) {
    if (listener != null)
      listener.onEndTransfer(direction);

  }

  /**
   * Forwards the event to the listener
   */
  @Override
  public void onFailure(int errorCode, String description) {
    // onFailure reaches the listener as onMessage, onLog as onError and onTransfer as onData;
    // these names must stay paired when either interface changes.
    if (listener != null)
      listener.onMessage(errorCode, description);

  }

  /**
   * Forwards the event to the listener
   */
  @Override
  public void onHeader(String name, String value) {
    if (listener != null)
      listener.onHeader(name, value);

  }

  /**
   * Forwards the event to the listener
   */
  @Override
  public void onLog(int level, String message, String logType) {
    if (listener != null)
      listener.onError(level, message, logType);

  }

  /**
   * Forwards the event to the listener
   */
  @Override
  public void onRedirect(String location, boolean[] accept) {
    if (listener != null)
      listener.onRedirect(location, accept);

  }

  /**
   * Forwards the event to the listener
   */
  @Override
  public void onCookie(String name, String value, String expires, String domain, String path,
      boolean secure) {
    if (listener != null)
      listener.onCookie(name, value, expires, domain, path, secure);

  }

  /**
   * Forwards the data block to the listener
   */
  @Override
  public void write(byte[] code, String result, String inb, String outb, boolean[] outb2) {
    if (listener != null)
      listener.write(code, result, inb, outb, outb2);

  }

  /**
   * Forwards the message to the listener
   */
  @Override
  public void onMessage(String code) {
    if (listener != null)
      listener.onMessage(code);

  }

  /**
   * Forwards the event to the listener
   */
  @Override
  public void onStartTransfer(int direction) {
    if (listener != null)
      listener.onStartTransfer(direction);

  }

  /**
   * Forwards the event to the listener
   */
  @Override
  public void onStatusLine(String httpVersion, int statusCode, String description) {
    if (listener != null)
      listener.onStatusLine(httpVersion, statusCode, description);

  }

  /**
   * Forwards the binary data to the listener
   */
  @Override
  public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data) {
    if (listener != null)
      listener.onData(direction, bytesTransferred, percentDone, data);

  }
}
