package LorbeVel;

/**
 * Builds the authorization request data for the OAuth code or implicit workflow.
 */
public class OAuthLoginHandler implements Authenticator {

  @Override
  public String getAuthUrl() {
    return null;
  }

  @Override
  public void configure(ConfigSession session) throws ODataException {
    OAuthHelper.authorize(session, new OAuthAuthUrlBuilder());
  }

  public static void buildAuthParams(OAuthBuilder builder, ConfigSession session) throws ODataException {
    DriverConnection connection = (DriverConnection) session.getObject("connection");
    builder.setVersion("2.0");
    // An empty or unset PrivateEndpointNameAuthUrl falls back to the public Google authorization
    // endpoint.
    builder.setAuthUrl(StringUtils.isNullOrEmpty(connection.getProperty("PrivateEndpointNameAuthUrl")) ? "https://accounts.google.com/o/oauth2/v2/auth" : connection.getProperty("PrivateEndpointNameAuthUrl"));
    builder.setRedirectUri(session.getProperty("redirect_uri"));
    String responseType = StringUtils.valueOrDefault(session.getProperty("response_type"), "code");
    // Any response_type other than "code", matched without case, selects the implicit grant.
    if (StringUtils.equalsIgnoreCase(responseType, "code")) {
      builder.setGrantType("code");
    } else {
      builder.setGrantType("implicit");
    }
    String scope = session.getProperty("scope");
    // A scope set on the session wins over the connection scope. If neither is set, no scope
    // parameter is sent.
    if (StringUtils.isNullOrEmpty(scope)) {
      scope = connection.getProperty("scope");
    }
    if (!StringUtils.isNullOrEmpty(scope)) {
      builder.getExtraParameters().put("scope", scope);
    }
    String approvalPrompt = StringUtils.trim(StringUtils.valueOrDefault(session.getProperty("prompt"), "select_account"));
    // The default prompt, "select_account", becomes "select_account consent". Other values are
    // sent as given once trimmed.
    if (approvalPrompt.equals("select_account")) {
      approvalPrompt = approvalPrompt + " consent";
    }
    // access_type defaults to "online" when the session gives none.
    builder.getExtraParameters().put("access_type", StringUtils.trim(StringUtils.valueOrDefault(session.getProperty("access_type"), "online")));
    builder.getExtraParameters().put("prompt", approvalPrompt);
  }

  /**
   * Constructs the full OAuth2 authorization URL used by the client driver to perform user
   * authorization via an external browser flow.
   * @param builder the builder receiving the authorization parameters.
   * @param session Current configuration session. Contains parameters for authentication
   * @return OAuth2 authorization url.
   */
  public static String buildAuthUrl(OAuthBuilder builder, ConfigSession session) throws ODataException {

    buildAuthParams(builder, session);
    // Parameters must be filled in before the URL is built and signed.
    return OAuthFlows.buildSignedUrl(builder, session, true);	
  }

}
