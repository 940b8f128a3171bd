package LorbeVel;

/**
 * The OAuth 2.0 client of the storage components (Google Drive, Box, Azure blobs and file
 * shares): the authorization and token endpoints and scope the component sets, the client id and
 * secret, and the tokens, read and written by name through handleProperty (the OAuth* settings).
 * An expired access token is renewed with the refresh token at the token endpoint, sent through
 * HttpRequest and HttpRequestExecutor; getAuthorizationHeader gives the Authorization value.
 */
class Authenticator2 {

  /** How the component authenticates (its client profile): a number the component sets. */
  static class Settings {
    private int mode;

    int getMode() {
      return this.mode;
    }

    void setMode(int mode) {
      this.mode = mode;
    }

    void setType(int type) {
      setMode(type);
    }

    void setAuthMode(int mode) {
      setMode(mode);
    }
  }

  /** The tokens of the last grant; expiresIn is in seconds from the time they were received. */
  static class TokenInfo {
    private String accessToken = "";
    private String refreshToken = "";
    private String tokenType = "";
    private String expiresIn = "";
    private long receivedAt;

    String getAccessToken() {
      return this.accessToken;
    }

    void setAccessToken(String value) {
      this.accessToken = value == null ? "" : value;
      this.receivedAt = System.currentTimeMillis();
    }

    String getRefreshToken() {
      return this.refreshToken;
    }

    void setRefreshToken(String value) {
      this.refreshToken = value == null ? "" : value;
    }

    String getTokenType() {
      return this.tokenType;
    }

    void setTokenType(String value) {
      this.tokenType = value == null ? "" : value;
    }

    String getExpiresIn() {
      return this.expiresIn;
    }

    void setExpiresIn(String value) {
      this.expiresIn = value == null ? "" : value;
    }
  }

  private final Object config;
  private final Settings settings = new Settings();
  private final TokenInfo tokenInfo = new TokenInfo();
  private String authUrl = "";
  private String tokenUrl = "";
  private String scope = "";
  private String clientId = "";
  private String clientSecret = "";
  private int logLevel = 1;
  private boolean tokenRefreshed;

  Authenticator2(Object listener, Object config, Object owner) {
    this.config = config;
  }

  /** Sets the authorization URL, token URL and scope of the service. */
  void setEndpoints(String authUrl, String tokenUrl, String scope) {
    this.authUrl = authUrl == null ? "" : authUrl;
    this.tokenUrl = tokenUrl == null ? "" : tokenUrl;
    this.scope = scope == null ? "" : scope;
  }

  void configure(String authUrl, String tokenUrl, String scope) {
    setEndpoints(authUrl, tokenUrl, scope);
  }

  void initialize(String authUrl, String tokenUrl, String scope) {
    setEndpoints(authUrl, tokenUrl, scope);
  }

  Settings getSettings() {
    return this.settings;
  }

  Settings getConfig() {
    return getSettings();
  }

  TokenInfo getTokenInfo() {
    return this.tokenInfo;
  }

  /** True for the settings this client keeps: the names starting with "OAuth". */
  boolean handlesProperty(ParameterToken attribute) {
    return attribute.getName().regionMatches(true, 0, "OAuth", 0, 5);
  }

  /** Reads ("Name") or writes ("Name=Value") one OAuth setting, or LogLevel. */
  String handleProperty(ParameterToken attribute) {
    if (attribute.nameEquals("OAuthAccessToken")) {
      if (attribute.isValueless()) {
        return this.tokenInfo.getAccessToken();
      }
      this.tokenInfo.setAccessToken(attribute.getValue());
    }
    else if (attribute.nameEquals("OAuthRefreshToken")) {
      if (attribute.isValueless()) {
        return this.tokenInfo.getRefreshToken();
      }
      this.tokenInfo.setRefreshToken(attribute.getValue());
    }
    else if (attribute.nameEquals("OAuthTokenType")) {
      if (attribute.isValueless()) {
        return this.tokenInfo.getTokenType();
      }
      this.tokenInfo.setTokenType(attribute.getValue());
    }
    else if (attribute.nameEquals("OAuthExpiresIn")) {
      if (attribute.isValueless()) {
        return this.tokenInfo.getExpiresIn();
      }
      this.tokenInfo.setExpiresIn(attribute.getValue());
    }
    else if (attribute.nameEquals("OAuthClientId")) {
      if (attribute.isValueless()) {
        return this.clientId;
      }
      this.clientId = attribute.getValue();
    }
    else if (attribute.nameEquals("OAuthClientSecret")) {
      if (attribute.isValueless()) {
        return this.clientSecret;
      }
      this.clientSecret = attribute.getValue();
    }
    else if (attribute.nameEquals("OAuthAuthorizationScope")) {
      if (attribute.isValueless()) {
        return this.scope;
      }
      this.scope = attribute.getValue();
    }
    else if (attribute.nameEquals("OAuthServerAuthURL")) {
      if (attribute.isValueless()) {
        return this.authUrl;
      }
      this.authUrl = attribute.getValue();
    }
    else if (attribute.nameEquals("OAuthServerTokenURL")) {
      if (attribute.isValueless()) {
        return this.tokenUrl;
      }
      this.tokenUrl = attribute.getValue();
    }
    else if (attribute.nameEquals("OAuthClientProfile")) {
      if (attribute.isValueless()) {
        return "" + this.settings.getMode();
      }
      this.settings.setMode(attribute.asInt());
    }
    else if (attribute.nameEquals("LogLevel")) {
      if (attribute.isValueless()) {
        return "" + this.logLevel;
      }
      this.logLevel = attribute.asInt();
    }
    else {
      throw new ParseException(201, "Unknown OAuth setting: '" + attribute.getName() + "'.");
    }
    return "";
  }

  String processProperty(ParameterToken attribute) {
    return handleProperty(attribute);
  }

  boolean handles(ParameterToken attribute) {
    return handlesProperty(attribute);
  }

  String applyAttribute(ParameterToken attribute) {
    return handleProperty(attribute);
  }

  /** True when there is an access token, or a refresh token to get one with. */
  boolean isEnabled() {
    return (this.tokenInfo.getAccessToken().length() > 0) || (this.tokenInfo.getRefreshToken().length() > 0);
  }

  boolean isAuthorized() {
    return isEnabled();
  }

  boolean isConfigured() {
    return isEnabled();
  }

  /**
   * True when the access token is missing or its lifetime (less a minute) has passed, and a
   * refresh token can renew it.
   */
  boolean isTokenExpired() {
    if (this.tokenInfo.getRefreshToken().length() == 0) {
      return false;
    }
    if (this.tokenInfo.getAccessToken().length() == 0) {
      return true;
    }
    long seconds;
    try {
      seconds = Long.parseLong(this.tokenInfo.getExpiresIn().trim());
    }
    catch (NumberFormatException e) {
      return false;
    }
    return (seconds > 0) && (System.currentTimeMillis() >= this.tokenInfo.receivedAt + (seconds - 60L) * 1000L);
  }

  boolean needsRefresh() {
    return isTokenExpired();
  }

  boolean isExpired() {
    return isTokenExpired();
  }

  /**
   * Gets a new access token with the refresh token from the token endpoint; unless force is set,
   * only when the token has expired.
   */
  void refreshToken(boolean force) {
    if ((!force) && (!isTokenExpired())) {
      return;
    }
    if (this.tokenInfo.getRefreshToken().length() == 0) {
      throw new ParseException(603, "No OAuthRefreshToken is set to renew the access token with.");
    }
    if (this.tokenUrl.length() == 0) {
      throw new ParseException(603, "No OAuth token URL is set.");
    }
    HttpRequest request = new HttpRequest();
    request.setUrl(this.tokenUrl);
    request.setMethod("POST");
    request.setContentType("application/x-www-form-urlencoded");
    request.setVerbosityLevel(this.logLevel);
    HttpRequestExecutor sender = new HttpRequestExecutor(request, false);
    ResponseBuffer response = new ResponseBuffer();
    sender.setListener(response);
    sender.addParameter("grant_type", "refresh_token");
    sender.addParameter("refresh_token", this.tokenInfo.getRefreshToken());
    if (this.clientId.length() > 0) {
      sender.addParameter("client_id", this.clientId);
    }
    if (this.clientSecret.length() > 0) {
      sender.addParameter("client_secret", this.clientSecret);
    }
    try {
      sender.sendRequest("POST");
    }
    catch (ConnectorException e) {
      throw new ParseException(e, 603, ParseException.describe(e));
    }
    DocumentReader json = new DocumentReader(null, this.config);
    json.setInput(response.getText());
    try {
      json.parse();
    }
    catch (RuntimeException e) {
      throw new ParseException(e, 603, "The token response could not be read: " + sender.getStatusLine());
    }
    if ((sender.getStatusCode() >= 300) || (!json.moveTo("/json/access_token"))) {
      String message = json.moveTo("/json/error_description") || json.moveTo("/json/error") ? json.getText() : sender.getStatusLine();
      throw new ParseException(603, "The access token could not be refreshed: " + message);
    }
    this.tokenInfo.setAccessToken(json.getText());
    this.tokenInfo.setTokenType(json.moveTo("/json/token_type") ? json.getText() : "Bearer");
    this.tokenInfo.setExpiresIn(json.moveTo("/json/expires_in") ? json.getText() : "");
    if (json.moveTo("/json/refresh_token")) {
      this.tokenInfo.setRefreshToken(json.getText());
    }
    this.tokenRefreshed = true;
  }

  void refresh(boolean force) {
    refreshToken(force);
  }

  /** Renews the expired token (as refreshToken; force renews it even when it has not expired). */
  void setExpired(boolean force) {
    refreshToken(force);
  }

  /**
   * The Authorization value ("Bearer token"), renewing an expired token first; "" without a
   * token.
   */
  String getAuthorizationHeader() {
    if (isTokenExpired()) {
      refreshToken(false);
    }
    if (this.tokenInfo.getAccessToken().length() == 0) {
      return "";
    }
    String type = this.tokenInfo.getTokenType().length() > 0 ? this.tokenInfo.getTokenType() : "Bearer";
    // Token endpoints answer "bearer"; the header takes the scheme as "Bearer".
    if (type.equalsIgnoreCase("bearer")) {
      type = "Bearer";
    }
    return type + " " + this.tokenInfo.getAccessToken();
  }

  String getToken() {
    return getAuthorizationHeader();
  }

  String getAuthorization() {
    return getAuthorizationHeader();
  }

  String getAccessToken() {
    return getAuthorizationHeader();
  }

  /** True after a refresh gave a new token, until the component has used it. */
  boolean isTokenRefreshed() {
    return this.tokenRefreshed;
  }

  void setTokenRefreshed(boolean value) {
    this.tokenRefreshed = value;
  }
}
