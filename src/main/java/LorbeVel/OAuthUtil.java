package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helpers that read OAuth switches from the session and fill connection parameters from the
 * "_connection" defaults resolved by the language service.
 */
public class OAuthUtil
{
  public static boolean isPushExtraParams(ConfigSession config)
    throws ODataException
  {
    String value = config.getProperty("PushExtraOAuthParams");
    // A missing or blank property counts as true, so extra OAuth parameters are pushed unless
    // turned off explicitly.
    return StringUtils.parseBoolean(value, true);
  }

  public static boolean isAlphanumericParamNames(ConfigSession config)
    throws ODataException
  {
    String value = config.getProperty("ExtraOAuthParamAlphanumericNames");
    // Unlike the push switch above, this one defaults to false when the property is absent.
    return StringUtils.parseBoolean(value, false);
  }

  public static void applyConnectionDefaults(ConfigSession config, Parameters params) 
    throws ConnectorException
  {
    // The attribute is cast without a check; a session without a "language.service" attribute
    // fails here before any default is read.
    Parameters defaults = ((PropertySource)config.getAttribute("language.service")).resolve("_connection");
    // With no "_connection" defaults, params is left unchanged, and OAuthVersion is not defaulted
    // either.
    if(defaults != null) 
    {
      // This is the one value copied unconditionally; it overwrites any connectionobject the
      // caller already set.
      params.set("connectionobject", defaults.get("connectionobject"));
      
      // A value set by the caller wins; only a null or empty entry is filled from defaults, and
      // "1.0" is used when both are empty.
      if(StringUtils.isNullOrEmpty(params.get("OAuthVersion")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthVersion"))) {
        params.set("OAuthVersion", defaults.get("OAuthVersion"));
      } else if(StringUtils.isNullOrEmpty(params.get("OAuthVersion"))) {
        params.set("OAuthVersion", "1.0");
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthAccessToken")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthAccessToken"))) {
        params.set("OAuthAccessToken", defaults.get("OAuthAccessToken"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthRefreshToken")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthRefreshToken"))) {
        params.set("OAuthRefreshToken", defaults.get("OAuthRefreshToken"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthAccessTokenSecret")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthAccessTokenSecret"))) {
        params.set("OAuthAccessTokenSecret", defaults.get("OAuthAccessTokenSecret"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthClientId")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthClientId"))) {
        params.set("OAuthClientId", defaults.get("OAuthClientId"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthClientSecret")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthClientSecret"))) {
        params.set("OAuthClientSecret", defaults.get("OAuthClientSecret"));
      }
      if(StringUtils.isNullOrEmpty(params.get("CallbackUrl")) && !StringUtils.isNullOrEmpty(defaults.get("CallbackUrl"))) {
        params.set("CallbackUrl", defaults.get("CallbackUrl"));
      }
      // The key differs on each side: the default "OAuthIncludeCallbackURL" fills the parameter
      // "IncludeCallbackURL".
      if(StringUtils.isNullOrEmpty(params.get("IncludeCallbackURL")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthIncludeCallbackURL"))) {
        params.set("IncludeCallbackURL", defaults.get("OAuthIncludeCallbackURL"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthAuthorizationUrl")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthAuthorizationUrl"))) {
        params.set("OAuthAuthorizationUrl", defaults.get("OAuthAuthorizationUrl"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthAccessTokenUrl")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthAccessTokenUrl"))) {
        params.set("OAuthAccessTokenUrl", defaults.get("OAuthAccessTokenUrl"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthRefreshTokenUrl")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthRefreshTokenUrl"))) {
        params.set("OAuthRefreshTokenUrl", defaults.get("OAuthRefreshTokenUrl"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthRequestTokenUrl")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthRequestTokenUrl"))) {
        params.set("OAuthRequestTokenUrl", defaults.get("OAuthRequestTokenUrl"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthJWTAudience")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthJWTAudience"))) {
        params.set("OAuthJWTAudience", defaults.get("OAuthJWTAudience"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthJWTIssuer")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthJWTIssuer"))) {
        params.set("OAuthJWTIssuer", defaults.get("OAuthJWTIssuer"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthJWTSubject")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthJWTSubject"))) {
        params.set("OAuthJWTSubject", defaults.get("OAuthJWTSubject"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthJWTValidityTime")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthJWTValidityTime"))) {
        params.set("OAuthJWTValidityTime", defaults.get("OAuthJWTValidityTime"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthJWTCert")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthJWTCert"))) {
        params.set("OAuthJWTCert", defaults.get("OAuthJWTCert"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthJWTCertType")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthJWTCertType"))) {
        params.set("OAuthJWTCertType", defaults.get("OAuthJWTCertType"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthJWTCertPassword")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthJWTCertPassword"))) {
        params.set("OAuthJWTCertPassword", defaults.get("OAuthJWTCertPassword"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthJWTCertSubject")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthJWTCertSubject"))) {
        params.set("OAuthJWTCertSubject", defaults.get("OAuthJWTCertSubject"));
      }
      if(StringUtils.isNullOrEmpty(params.get("OAuthJWTEncryption")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthJWTEncryption"))) {
        params.set("OAuthJWTEncryption", defaults.get("OAuthJWTEncryption"));
      }      
      if(StringUtils.isNullOrEmpty(params.get("OAuthJWTHeaders")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthJWTHeaders"))) {
        params.set("OAuthJWTHeaders", defaults.get("OAuthJWTHeaders"));
      }      
      
      if(StringUtils.isNullOrEmpty(params.get("OAuthJWTEncryptionKey")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthJWTEncryptionKey"))) {
        params.set("OAuthJWTEncryptionKey", defaults.get("OAuthJWTEncryptionKey"));
      }      
      if(StringUtils.isNullOrEmpty(params.get("Scope")) && !StringUtils.isNullOrEmpty(defaults.get("Scope"))) {
        params.set("Scope", defaults.get("Scope"));
      }
      if(StringUtils.isNullOrEmpty(params.get("PKCEVerifier")) && !StringUtils.isNullOrEmpty(defaults.get("PKCEVerifier"))) {
        params.set("PKCEVerifier", defaults.get("PKCEVerifier"));
      }
      
      // OAuthParams holds a comma-separated list such as "a=1,b=2", giving OAuthParam:a=1 and
      // OAuthParam:b=2 unless those are already set.
      if(!StringUtils.isNullOrEmpty(defaults.get("OAuthParams"))){
        // Add the common set to the connection params.
        Hashtable values = StringUtils.getMatching(params, "OAuthParam:*");
        if(values == null){
          values = new Hashtable();
        }  
        String[] vals = StringUtils.split(defaults.get("OAuthParams"), ",");
        String param, val;
        for(int v = 0; v < vals.length; v++){
          // An entry with no '=' or with '=' as its last character aborts the whole merge; a
          // leading '=' passes and yields an empty name.
          if(vals[v].indexOf("=") == -1 || vals[v].indexOf("=") == vals[v].length()-1){
            throw new ODataException("OAuthConnection", "Invalid OAuth parameter. Use the syntax paramname=value.");
          }
          // Only the first '=' splits, so "x=a=b" gives name "x" and value "a=b".
          param = vals[v].substring(0, vals[v].indexOf("="));
          val   = vals[v].substring(vals[v].indexOf("=")+1, vals[v].length());
          if(StringUtils.isNullOrEmpty(params.get("OAuthParam:"+param))){
            // In case-sensitive mode, names go into a table instead of params, keeping their exact
            // case for the builder.
            if (StringUtils.parseBoolean(defaults.get("SupportCaseSensitiveOAuthParams"), false)) {
              values.put(param, val);
            }
            else {
              params.set("OAuthParam:"+param, val);
            }
          }
        }  
        // The table is stored even when no entry was added, and it also holds the OAuthParam:*
        // values already in params.
        if (StringUtils.parseBoolean(defaults.get("SupportCaseSensitiveOAuthParams"), false)) {
          config.setObject("caseSensitiveOAuthParams", values);
        }
      }            
      
      String grantType = params.get("GrantType");
      String scheme = defaults.get("AuthScheme");
      
      // Either PKCE scheme forces UsePKCE to true, whatever the caller set.
      if(StringUtils.contains(new String[]{"AzureADPKCE", "OAuthPKCE"}, scheme)) {
        params.set("UsePKCE", "true");
      }
      
      // A grant type from the caller is kept; otherwise the scheme decides it, and the
      // OAuthGrantType default is upper-cased, so "password" becomes "PASSWORD".
      if(StringUtils.isNullOrEmpty(grantType)) {
        if(StringUtils.textEquals(scheme, "OAuthClient")) {
          params.set("GrantType", "CLIENT");
        } else if(StringUtils.textEquals(scheme, "OAuthPassword")) {
          params.set("GrantType", "PASSWORD");
        } else if(!StringUtils.isNullOrEmpty(defaults.get("OAuthGrantType"))) {
          params.set("GrantType", defaults.get("OAuthGrantType").toUpperCase());
        } 
      }
      
      // This is read again because the block above may have just set it.
      grantType = params.get("GrantType");
      if(!StringUtils.isNullOrEmpty(grantType) && grantType.equalsIgnoreCase("PASSWORD")) {
        if(StringUtils.isNullOrEmpty(params.get("user")) && !StringUtils.isNullOrEmpty(defaults.get("User"))) {
          params.set("user", defaults.get("User"));
        }
        if(StringUtils.isNullOrEmpty(params.get("password")) && !StringUtils.isNullOrEmpty(defaults.get("Password"))) {
          params.set("password", defaults.get("Password"));
        }
      }
      if(StringUtils.isNullOrEmpty(params.get("otheroptions")) && !StringUtils.isNullOrEmpty(defaults.get("OAuthOptions"))) {
        params.set("otheroptions", defaults.get("OAuthOptions"));
      }
      
      // This runs last, after each key above has been given its own precedence rule.
      StringUtils.mergeParams(params, defaults);
      
    }
  }

  @SuppressWarnings("unchecked")

  public static void mergeOAuthParams(OAuthBuilder builder, Parameters params) throws ODataException {
    // Merge in the params already held by the builder
    Hashtable connParams = builder.getParams();
    Hashtable requestParams = StringUtils.getMatching(params, "OAuthParam:*");
    boolean scopeFound = false;
    Enumeration keys = connParams.keys();
    while(keys.hasMoreElements()) {
      // Created lazily, so requestParams stays null when both sources are empty and no scope is
      // given.
      if (requestParams == null) {
        requestParams = new Hashtable();
      }
      Object key = keys.nextElement();
      if(!requestParams.containsKey(key)){
        requestParams.put(key, connParams.get(key));
      }
    }
    // Also recognize the scope parameter.
    String scope = params.get("scope");
    if (requestParams != null) {
      scopeFound = requestParams.containsKey("scope");
    }
    // The lower-case "scope" parameter is added only when no explicit scope entry is already
    // present.
    if(!StringUtils.isNullOrEmpty(scope) && !scopeFound){
      if (requestParams == null) {
        requestParams = new Hashtable();
      }
      requestParams.put("scope", scope);
    }
    // May pass null when there was nothing to merge.
    builder.setParams(requestParams);
  }

  public static void setOAuthParam(ConfigSession config, String paramName, String paramValue) 
    throws ODataException
  {
    String configPropName="";
    // Store the parameter in the ConfigSession.
    if (isAlphanumericParamNames(config))
      configPropName = StringUtils.toAlphanumeric(paramName);
    else
      configPropName = "OAuthParam:" + paramName;
    config.setProperty(configPropName, paramValue);
  }

  /**
   * Gets the connection a new access token with the oauthGetAccessToken operation, given a copy of
   * params (a script's OAuthAccessTokenUrl among them) and the connection's settings. The connection
   * keeps the token, its lifetime (OAuthExpiresIn) and the time it was got (OAuthTokenTimestamp).
   */
  static void getAccessToken(ConfigSession session, Parameters params, Connection2 connection) throws ODataException {
    session.invoke("oauthGetAccessToken", RecordFactory.copyConfig(params), new StreamHandlerAdapter(item -> {
          connection.setProperty("OAuthAccessToken", item.get("OAuthAccessToken"));
          connection.setProperty("OAuthExpiresIn", item.get("ExpiresIn"));
          connection.setProperty("OAuthTokenTimestamp", String.valueOf(System.currentTimeMillis()));
        }), new FeedItemWrapper(new AttributeItem()), null);
  }

  /** Whether the connection's token has outlived its OAuthExpiresIn seconds since its OAuthTokenTimestamp. */
  static boolean isExpired(Connection2 connection) {
    long expiresIn = StringUtils.toLong(connection.getProperty("OAuthExpiresIn"), 0);
    long timestamp = StringUtils.toLong(connection.getProperty("OAuthTokenTimestamp"), 0);
    return expiresIn > 0 && timestamp > 0 && System.currentTimeMillis() >= timestamp + expiresIn * 1000;
  }

  static OAuthBuilder createOAuthParams(ConfigSession configSession, Parameters params)
      throws ODataException {
    Connection2 config = (Connection2)configSession.getObject("connection");
    Hashtable caseSensitive = (Hashtable)configSession.getObject("caseSensitiveOAuthParams");
    OAuthBuilder oauthBuilder = null;
    // The stored table is used only when the connection setting is also on; otherwise the builder
    // reads params directly.
    if(config.getBoolean("SupportCaseSensitiveOAuthParams",false) && (caseSensitive != null))
      oauthBuilder = OAuthBuilder.withCaseSensitiveParams(params, caseSensitive);
    else
      oauthBuilder = OAuthBuilder.fromParams(params);
    return oauthBuilder;
  }
}
