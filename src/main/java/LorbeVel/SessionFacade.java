package LorbeVel;

/**
 * Wraps a {@link FileShareClient} engine and forwards its events to a {@link SessionListener}.
 */
public class SessionFacade implements DecodeListener {

  /**
   * The wrapped engine
   */
  private FileShareClient engine = null;

  /**
   * The listener instance
   */
  private SessionListener listener = null;

  /**
   * Constructs a new default instance
   * 
   */
  public SessionFacade() {
    this(null);
  }

  /**
   * Constructs a new instance
   * 
   * @param listener the listener instance
   */
  public SessionFacade(SessionListener listener) {
    this(listener, null);
  }

  /**
   * Constructs a new instance with the given containing object.
   * 
   * @param listener the listener instance
   * @param container the containing object, or null to use this instance
   */
  public SessionFacade(SessionListener listener, Object container) {
    // The listener is stored before the engine is built, so events the engine raises while it is
    // being configured already reach it.
    this.listener = listener;
    try {
      // The engine reports its events back through this instance; the container defaults to this
      // instance when none is given.
      this.engine = new FileShareClient(this, container != null ? container : this);
      // The defaults below are applied while the engine's initializing flag is set; the flag is
      // cleared again afterwards, even if a setter throws.
      this.engine.initializing = true;
      this.engine.setConnected(false);
      this.engine.setPassword("");
      this.engine.setMode(0);
      this.engine.setDomain("");
      this.engine.setEnabled(false);
      this.engine.setSslMode(0);
      // The default buffer size is 60.
      this.engine.setBufferSize(60);
    } catch (SshException e) {
      // defaults that could not be applied are left unset
    }
    // If a default setter throws, the remaining defaults are skipped, but construction still
    // succeeds with a usable engine.
    this.engine.initializing = false;
  }

  /**
   * Set the listener instance
   * 
   * @param listener the listener instance
   */
  public void setListener(SessionListener listener) {
    this.listener = listener;
  }

  /** The file-share client this facade drives. */
  protected FileShareClient getEngine() {
    return engine;
  }

  /**
   * Set the username used to connect to the remote host.
   * 
   * @param settingValue the new username.
   */
  public void setUsername(String settingValue) {
    try {
      // Every wrapper setter rethrows the engine's checked SshException as an unchecked
      // RuntimeCryptoException, so callers need no throws clause.
      engine.setUser(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the authentication password
   * 
   * @param settingValue the new password string
   */
  public void setPassword(String settingValue) {
    try {
      engine.setLoginPassword(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Assigns new firewall settings to the engine
   */
  public void enableFirewall() {
    try {
      // Replaces any previous firewall settings with a fresh FirewallSettings instance.
      engine.setFirewall(new FirewallSettings());
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the firewall type
   * 
   * @param settingValue the new value
   */
  public void setFirewallType(int settingValue) {
    try {
      // The firewall setters work on the object returned by getFirewall, so enableFirewall is
      // typically called first to install a fresh one.
      engine.getFirewall().setType(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the firewall host address
   * 
   * @param settingValue the new firewall host name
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
   * @param settingValue the new firewall password
   */
  public void setFirewallPassword(String settingValue) {
    try {
      engine.getFirewall().setPassword(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the port used by the firewall
   * 
   * @param settingValue the new port number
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
   * @param settingValue the new firewall user name
   */
  public void setFirewallUser(String settingValue) {
    try {
      engine.getFirewall().setUser(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Change the proxy host and port number to use.
   * 
   * @param host the new proxy host
   * @param port the new proxy port
   */
  public void setProxy(String host, int port) {
    try {
      // Replaces the whole proxy object, so the proxy user, password, scheme and SSL type set
      // earlier are not kept; set them after this call.
      engine.setProxy(new ProfileProvider(host, port));
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the proxy authentication mode
   * 
   * @param settingValue the new authentication mode
   */
  public void setAuthMode(int settingValue) {
    try {
      // Works on the proxy object installed by setProxy.
      engine.getProxy().setScheme(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the proxy authentication scheme by name
   * 
   * @param settingValue the new proxy authentication scheme
   */
  public void setProxyAuthScheme(String settingValue) {
    try {
      // A null name is rejected with an SshException, which the catch below wraps like any other
      // failure.
      if (settingValue == null)
        throw new SshException("The Enum string value can't be null.");
      // Matching ignores case and maps BASIC=0, DIGEST=1, PROPRIETARY=2, NONE=3, NTLM=4,
      // NEGOTIATE=5; for example "ntlm" selects mode 4.
      if (settingValue.equalsIgnoreCase("BASIC"))
        setAuthMode(0);
      else if (settingValue.equalsIgnoreCase("DIGEST"))
        setAuthMode(1);
      else if (settingValue.equalsIgnoreCase("PROPRIETARY"))
        setAuthMode(2);
      else if (settingValue.equalsIgnoreCase("NONE"))
        setAuthMode(3);
      else if (settingValue.equalsIgnoreCase("NTLM"))
        setAuthMode(4);
      else if (settingValue.equalsIgnoreCase("NEGOTIATE"))
        setAuthMode(5);
      else {
        // Any other name is rejected and its text is put into the error message.
        throw new SshException("The Enum string value '" + settingValue + "' is invalid.");
      }
    } catch (SshException e) {
      // SshExceptions thrown by setAuthMode are caught here as well and come out wrapped in the
      // same way.
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the proxy password
   * 
   * @param settingValue the new proxy authentication password
   */
  public void setProxyPassword(String settingValue) {
    try {
      engine.getProxy().setPassword(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the SSL type used to connect to the proxy
   * 
   * @param settingValue the new proxy SSL type identifier
   */
  public void setProxySslType(int settingValue) {
    try {
      engine.getProxy().setMode(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the proxy user name
   * 
   * @param settingValue the new proxy user name
   */
  public void setProxyUser(String settingValue) {
    try {
      engine.getProxy().setUsername(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Gets the status text of the engine
   * 
   * @return the status text
   */
  public String getStatusText() {
    return engine.getStatusText();
  }

  /**
   * Returns the number of items in the listing
   * 
   * @return the number of items in the listing
   */
  public int getItemCount() {
    // The count comes from the engine's live item list, so it can change between calls.
    return engine.getItems().size();
  }

  /**
   * Gets the name of the item at the given index
   * 
   * @param index the index number
   * @return the name of the item
   */
  public String getItemName(int index) {
    // The index is passed straight to the list, so an index outside 0..getItemCount()-1 throws
    // from the list itself.
    return ((FileEntry2) engine.getItems().get(index)).getName();
  }

  /**
   * Returns the value of the item at the given index.
   * 
   * @param index the index number.
   * @return the value of the item
   */
  public String getItemValue(int index) {
    return ((FileEntry2) engine.getItems().get(index)).getValue();
  }

  /**
   * Retrieves the flags of the item at the given index
   * 
   * @param index the index number.
   * @return the item flags
   */
  public int getItemFlags(int index) {
    return ((FileEntry2) engine.getItems().get(index)).getFlags();
  }

  /**
   * Returns the current location of the engine.
   * 
   * @return the current location
   */
  public String getLocation() {
    return engine.getLocation();
  }

  /**
   * Defines the remote host
   * 
   * @param settingValue the new host name setting
   */
  public void setHost(String settingValue) {
    try {
      engine.setRemoteHost(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the accepted server certificate
   * 
   * @param settingValue the certificate value
   */
  public void setServerCertFile(String settingValue) {
    try {
      // This single-value form replaces any server certificate set by addHeaderEntry, and the
      // reverse.
      engine.setServerCert(new Certificate2(settingValue));
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the accepted server certificate from a store
   * 
   * @param code the store type
   * @param key the store
   * @param value the store password
   * @param file the certificate subject
   */
  public void addHeaderEntry(int code, String key, String value, String file) {
    try {
      // Despite its name, this sets the accepted server certificate from a store; it replaces any
      // earlier server certificate.
      engine.setServerCert(new Certificate2(code, key, value, file));
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the client certificate
   * 
   * @param code the store type
   * @param key the store
   * @param value the store password
   * @param file the certificate subject
   */
  public void setClientCert(int code, String key, String value, String file) {
    try {
      engine.setClientCert(new Certificate2(code, key, value, file));
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Set SSL mode
   * 
   * @param settingValue the new SSL mode
   */
  public void setSslMode(int settingValue) {
    try {
      engine.setSslMode(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the buffer size
   * 
   * @param settingValue the internal buffer size
   */
  public void setBufferSize(int settingValue) {
    try {
      engine.setBufferSize(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Gets the Option string
   * 
   * @param key the option key
   * @return the Option string
   */
  public String getOptionString(String key) {
    try {
      return engine.getOption(key);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Sets the alternate name
   * 
   * @param settingValue the new altname
   */
  public void setAltName(String settingValue) {
    try {
      engine.setAltName(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the realm
   * 
   * @param settingValue the new realm
   */
  public void setRealm(String settingValue) {
    try {
      engine.setRealm(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the authentication scheme
   * 
   * @param settingValue the new authentication scheme
   */
  public void setAuthScheme(String settingValue) {
    try {
      engine.setAuthScheme(settingValue);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Opens a connection
   */
  public void open() {
    try {
      engine.open();
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Closes the current connection
   */
  public void close() {
    try {
      engine.close();
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Defines the tag
   * 
   * @param sessionID the tag value
   */
  public void setTag(String sessionID) {
    try {
      engine.setTag(sessionID);
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Disconnects the engine, if one exists
   */
  public void disconnect() {
    try {
      // disconnect is the only method here that checks for a missing engine.
      if (this.engine != null) {
        this.engine.disconnect();
      }
    } catch (SshException e) {
      throw new RuntimeCryptoException(e);
    }
  }

  /**
   * Forwards the event to the listener
   * 
   * @param code the event code
   */
  @Override
  public void onCode(int code) {
    // Every callback below is dropped silently while no listener is set.
    if (listener != null)
      listener.onCode(code);

  }

  /**
   * Forwards the event to the listener
   * 
   * @param code the event code
   * @param message the message
   */
  @Override
  public void onMessage(int code, String message) {
    if (listener != null)
      listener.onMessage(code, message);

  }

  /**
   * Forwards the event to the listener
   * 
   * @param progress the first value
   * @param total the second value
   * @param transferred the flags
   */
  @Override
  public void onSegment(int progress, int total, boolean[] transferred) {
    if (listener != null)
      listener.onStatus(progress, total, transferred);

  }

  /**
   * Forwards the header to the listener
   * 
   * @param key the name of the header field
   * @param value the value associated with the field name
   */
  @Override
  public void onHeader(String key, String value) {
    if (listener != null)
      listener.onHeader(key, value);

  }

  /**
   * Forwards the error to the listener
   * 
   * @param code the error code
   * @param message the message
   * @param sslCertSubject the third value
   */
  @Override
  public void onError(int code, String message, String sslCertSubject) {
    if (listener != null)
      listener.onError(code, message, sslCertSubject);

  }

  /**
   * Forwards the transfer event to the listener
   * 
   * @param finished the first value
   * @param total the second value
   * @param percentDone the third value
   * @param direction the fourth value
   */
  @Override
  public void onTransfer(int finished, long total, long percentDone, int direction) {
    if (listener != null)
      listener.onTransfer(finished, total, percentDone, direction);

  }

  /**
   * Forwards the detailed event to the listener
   */
  @Override
  public void onFile(String file, String shortPath, String attributes, int permissions,
      String isLink, long longPath, String symbolicLink) {
    if (listener != null)
      listener.onDetailedEvent(file, shortPath, attributes, permissions, isLink, longPath, symbolicLink);

  }

  /**
   * Forwards the event to the listener
   */
  @Override
  public void onRecord(String file, String shortPath, String attributes, int size) {
    if (listener != null)
      listener.onEvent(file, shortPath, attributes, size);

  }

  /**
   * Forwards the data block to the listener
   */
  @Override
  public void write(byte[] code, String message, String attributes, String permissions,
      boolean[] sslCertSubject) {
    if (listener != null)
      listener.write(code, message, attributes, permissions, sslCertSubject);

  }

  /**
   * Forwards the message to the listener
   * 
   * @param message the message
   */
  @Override
  public void onMessage(String message) {
    if (listener != null)
      listener.onMessage(message);

  }

  /**
   * Forwards the event to the listener
   * 
   * @param code the event code
   */
  @Override
  public void onCount(int code) {
    // The onCount event is passed on as the listener's onEnd, not under its own name.
    if (listener != null)
      listener.onEnd(code);

  }

  /**
   * Forwards the binary data to the listener
   * 
   * @param code the event code
   * @param transferred the second value
   * @param direction the third value
   * @param message the data
   */
  @Override
  public void onData(int code, long transferred, int direction, byte[] message) {
    if (listener != null)
      listener.onData(code, transferred, direction, message);

  }
}
