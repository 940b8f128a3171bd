package LorbeVel;

/**
 * Abstract class for Authentication Configs. 
 */
public abstract class AbstractAuthConfig {

  /** 
   * Enum Class for the different Authentication Types. 
   */
  public enum AuthType {
    /** OAuth */
    OAUTH2,
    /** OAuth */
    OAUTH1,
    /** Basic Authentication */
    BASIC,
    /** SSO Authentication */
    SSO,
    /** Access Token Authentication */
    ACCESSTOKEN
  }  
    
  protected String authorizeUrl;
  protected String requestTokenUrl;
  protected String accessTokenUrl;
  protected String scope;
  protected AuthType authType = AuthType.OAUTH2;
  protected ConfigSession connector;
  protected SchemaAccess request;
  protected Parameters properties;

  protected String accessToken = null;
  protected String tokenSecret = null;
  protected boolean useCData = false;
  protected String callbackUrl = OAuthHelper.defaultServerUrl;
  
  /** 
   * Applies the authentication settings from the request to the properties.
   * @param connection The Connection to connect.
   * @param request The ConfigSource of options used.
   * @param folder The properties to fill.
   * @throws ODataException
   */
  public void connect(ConfigSession connection, SchemaAccess request, Parameters folder) throws ODataException {
    init(connection, request, folder);
    setOAuthProperties();
    // SSO properties are applied after the OAuth ones, so they can overwrite keys already set.
    if (authType == AuthType.SSO) {
      setSSOProperties();
    }
    
    finish();
  }

  /**
   * Initialize the Authentication object with the parameters.
   * @param connection The Connection to connect.
   * @param request The ConfigSource of options used.
   * @param folder The properties to fill.
   * @throws ODataException
   */ 
  public void init(ConfigSession connection, SchemaAccess request, Parameters folder) throws ODataException {
    this.connector = connection;
    this.request = request;
    this.properties = folder;
    ConnectionDefaults.apply(folder, request);
  }

  /**
   * Sets the OAuth properties from the request.
   * @throws ODataException
   */
  public void setOAuthProperties() throws ODataException {
    properties.setProperty("useCDataCallback", StringUtils.toText(useCData));
    boolean isRegular = accessToken == null && tokenSecret == null;
    if (authType == AuthType.OAUTH2) {
      if (isRegular) {
        OAuthHelper.applyOAuth2Credentials(request, properties, callbackUrl);
      } else {
        OAuthHelper.applyOAuth2CredentialsWithCallback(request, properties,
            accessToken, tokenSecret, callbackUrl);
      }

      properties.setProperty("access_token_url", accessTokenUrl);
      properties.setProperty("authorize_url", authorizeUrl);
    } else if (authType == AuthType.OAUTH1) {
      if (isRegular) {
        OAuthHelper.applyCredentials(request, properties, callbackUrl);
      } else {
        OAuthHelper.applyCredentialsWithCallback(request, properties,
            accessToken, tokenSecret, callbackUrl);
      }

      properties.setProperty("authorize_url", authorizeUrl);
      properties.setProperty("request_token_url", requestTokenUrl);
      properties.setProperty("access_token_url", accessTokenUrl);
      properties.setProperty("scope", scope);
    }
  }

  /**
   * Sets the single-sign on (SSO) properties from the request.
   * @throws ODataException
   */
  public void setSSOProperties() throws ODataException {
    setProperty("usesso");
    setProperty("SSOProvider");
    setProperty("SSOLoginUrl");
    setProperty("SSOUser");
    setProperty("SSOPassword");

    try {
      // A malformed SSOProperties value is ignored, leaving the properties set so far in place.
      for (ConnectionProperty pair : ConnectionStringParser.parse(request.getProperty("SSOProperties"))) {
        properties.setProperty(pair.name, pair.getValue());
      }
    } catch (Exception ignored) { }
  }

  
  /** 
   * Performs actions to finilize the connection. By default, there is no action to take.
   * @throws ODataException
   */
  public void finish() throws ODataException {
    // By default do nothing.
  }

  
  protected boolean setProperty(String key) throws ODataException {
    return setProperty(key, false);
  }
  
  protected boolean setProperty(String key, boolean required) throws ODataException {
    return setProperty(key, required, null, false);
  }
  
  protected boolean setProperty(String key, boolean required, String allowed, boolean removeSuffix) throws ODataException {
    return setProperty(key, required, allowed, removeSuffix, null);
  }
  
  protected boolean setProperty(String connKey, boolean required, String allowed, boolean removeSuffix, String autoValue) throws ODataException {
    return setProperty(connKey, required, allowed, removeSuffix, autoValue, true);
  }
  
  /**
   * With overwrite set, a value already in properties wins over the request. If the request is
   * empty, a required key with no auto value throws. Returns false when nothing was written.
   */
  protected boolean setProperty(String connKey, boolean required, String allowed, boolean removeSuffix, String autoValue, boolean overwrite) throws ODataException {
    boolean result = true;
    if (!StringUtils.isEmpty(request.getProperty(connKey))) {
      String value = request.getProperty(connKey);
      
      if (overwrite && !StringUtils.isEmpty(properties.getProperty(connKey))) {
        value = properties.getProperty(connKey);
      }
      
      value = normalizeUrl(value, removeSuffix);      
      validateAllowed(connKey, value, allowed);

      properties.setProperty(formatValue(connKey), value);
    } else if (required && StringUtils.isEmpty(autoValue)) {
      throw ExceptionFactory.newException(327683,
    		  "{0} connection property is required.",
    		  connKey);
    } else if (!StringUtils.isEmpty(autoValue)) {
      properties.setProperty(formatValue(connKey), autoValue);
    } else {
    	result = false;
    }
    
    return result;
  }
  
  protected String normalizeUrl(String url, boolean removeSuffix) {
    if (!removeSuffix) return url;

    if (url.endsWith("/")) {
      // Strips every trailing slash, not just one. Example: "a//" becomes "a".
      return StringUtils.replaceAll(url, "/+$", ""); // Remove '/'s from the end.
    }
    
    return url;
  }
  
  protected String formatValue(String connKey) {
    return connKey;
  }

  /** 
   * Validates the value against a list of allowed options.
   * @param connKey The connection string key to check.
   * @param value The value to validate.
   * @param allowed The allowed values of the connection field.
   * @throws ODataException
   */
  protected static void validateAllowed(String connKey, String value, String allowed) throws ODataException  {
    if (allowed == null) return;
    
    boolean matched = false;
    // allowed is a comma-separated list of patterns; the value passes if any one matches. A null
    // list accepts anything.
    for (String regexpr : StringUtils.split(allowed, ",")) {
      matched = matched || StringUtils.matches(regexpr, value);
    }
    
    if (!matched) {
      throw ExceptionFactory.newException(327683,
          "The specified value: [{0}] is not valid for property: [{1}].",
          value, connKey);
    }
  }

  
  
}
