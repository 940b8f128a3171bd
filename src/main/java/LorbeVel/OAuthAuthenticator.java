package LorbeVel;

/**
 * OAuth authenticator that prepares token requests and handles connection callbacks.
 */
public class OAuthAuthenticator extends AzureOAuthConfig implements ProtocolListener {

  /**
   * Handler for received certificates
   */
  public RowWriter authSettings = RowWriters.DEFAULT;

  /**
   * User object
   */
  public Object userData = null;

  /**
   * Cached bytes
   */
  protected byte[] cachedBytes = null;

  /**
   * Request object
   */
  protected Parameters request = null;

  /**
   * @see ConfigSession
   */
  protected ConfigSession config = null;

  /**
   * @see Connection2
   */
  protected Connection2 connection;

  /**
   * Default constructor
   */
  public OAuthAuthenticator() {
    super();
  }

  /**
   * 
   * @param settingValue the value passed to the base configuration
   */
  public OAuthAuthenticator(String settingValue) {
    super(settingValue);
  }

  /**
   * Prepares an access token request depending on the settings of the provided config object.
   * 
   * @param config the config session instance
   * @return the request parameters
   * @throws ParseException2
   */
  @Override
  public Parameters authorize(ConfigSession config) throws ParseException2 {
    Parameters request = super.authorize(config);
    SchemaAccess connection = (SchemaAccess) config.getObject("connection");
    // These two request values are always set, whichever scope rule applies below.
    request.set("useCDataCallback", "true");
    request.set("oauthendpointversion", "2.0");
    // The admin flag is set only when authUrl equals "AdminAuthURL", ignoring case.
    boolean admin = StringUtils.equalsIgnoreCase(authUrl, "AdminAuthURL");
    // The scope set on the config takes precedence over the connection's scope; an empty value
    // falls through to the next.
    String scope = StringUtils.firstNonEmpty(config.getProperty("scope"), connection.get("scope"));

    // An explicit scope is used as given, except in admin mode.
    if (!admin && !StringUtils.isEmpty(scope)) {
      request.set("scope", scope);
    } else {
      if (isServicePrincipalScheme(connection)) {
        // For a service principal scheme the scope is the base URL plus ".default", even when a
        // scope was set.
        request.set("scope", baseUrl + ".default");
      } else if (StringUtils.isEmpty(config.getProperty("scope")) && admin) {
        // In admin mode with no config scope, the scope becomes the base URL plus
        // "files.readwrite.all".
        request.set("scope", baseUrl + "files.readwrite.all");
      } else if (StringUtils.isEmpty(config.getProperty("scope"))
          && StringUtils.isEmpty(request.get("verifier"))
          && !StringUtils.equalsIgnoreCase(request.get("granttype"), "REFRESH")) {
        // The offline_access scope is added only on a first request: no verifier and a grant type
        // other than REFRESH. Otherwise no scope is set.
        request.set("scope", "offline_access " + baseUrl + ".default");
      }
    }
    return request;
  }

  /**
   * Gets the base URL
   * 
   * @return the base URL
   */
  @Override
  public String getAuthUrl() {
    return baseUrl;
  }

  /**
   * Checks the received certificate and passes it to the handler
   * 
   * @param code the certificate data
   * @param result the second value
   * @param type the third value
   * @param outb the status text
   * @param outbpos the accept flag
   */
  @Override
  public void handleBlob(byte[] code, String result, String type, String outb, boolean[] outbpos) {
    // If the handler is enabled or the certificate is already accepted, it is validated against
    // the configured sslcert; a validation failure clears the accept flag.
    if (authSettings.isEnabled() || outbpos[0]) {
      try {
        boolean flag = outbpos[0];
        ScriptFunctionBase.validateServerCert(config, config.getProperty("sslcert"), outb, code, flag);
      } catch (Exception ex) {
        outbpos[0] = false;
      }
    } else {
      try {
        // Otherwise the accept decision is made here, and the certificate bytes are cached; if
        // acceptance throws, the flag keeps its earlier value.
        outbpos[0] = ScriptFunctionBase.acceptServerCert(config, outb, code, outbpos[0]);
        cachedBytes = code;
      } catch (Exception ex) {
      }
    }
    try {
      // The handler is always called last, with the final accept flag; its failures are ignored.
      authSettings.handle((Logger4) config.getObject("logger"), code, userData, outbpos);
    } catch (Exception ex) {
    }
  }

  /**
   * Not used
   * 
   * @param code Code
   */
  @Override
  public void handleCode(int code) {
    // Not used
  }

  /**
   * Not used
   * 
   * @param code Code
   * @param result ResultText
   */
  @Override
  public void handleCodeMessage(int code, String result) {
    // Not used
  }

  /**
   * Not used
   * 
   * @param code Code
   * @param currTotal CurrTotal
   * @param total Total
   */
  @Override
  public void handleRange(int code, int currTotal, boolean[] total) {
    // Not used
  }

  /**
   * Not used
   * 
   * @param code Code
   * @param result ResultText
   */
  @Override
  public void handlePair(String code, String result) {
    // Not used
  }

  /**
   * Writes the text to the connection logger, if a connection is set
   * 
   * @param code Code
   * @param result ResultText
   * @param inb the text to log
   */
  @Override
  public void handleTriple(int code, String result, String inb) {
    // Without a connection, the text is dropped.
    if (connection != null) {
      connection.getLogger().log(
        mapCode(connection
            .getLogLevel()), LogCategory.CONNECTION.withName(connection.getName()),
          inb);
    }
  }

  /**
   * Not used
   * 
   * @param code Code
   * @param currTotal CurrTotal
   * @param total Total
   * @param result Result
   */
  @Override
  public void handleTimed(int code, long currTotal, long total, int result) {
    // Not used
  }

  /**
   * Writes the text to the connection logger
   * 
   * @param code the text
   */
  @Override
  public void handleText(String code) {
    // Unlike handleTriple, this does not check for a missing connection.
    ScriptFunctionBase.log(connection.getLogger(), LogCategory.TEXT, connection.getName(), code);
  }

  /**
   * Not used
   * 
   * @param code Code
   */
  @Override
  public void handleEnd(int code) {
    // Not used
  }

  /**
   * Not used
   * 
   * @param code Code
   * @param dataLen DataLen
   * @param dataOffset DataOffset
   * @param dataBuffer DataBuffer
   */
  @Override
  public void handleBinary(int code, long dataLen, int dataOffset, byte[] dataBuffer) {
    // Not used
  }

  /**
   * Maps a level value: 1 or less to 0, 2 to 1, 3 to 2 and anything else to 3.
   * 
   * @param value input value
   * @return output value
   */
  private static int mapCode(int value) {
    // For example, level 2 maps to 1, and levels 0 and -5 both map to 0.
    return value <= 1 ? 0 : value == 2 ? 1 : value == 3 ? 2 : 3;
  }
}
