package LorbeVel;

public class OAuthConnectionSetup
{
  public static void configureOAuth(ConfigSession sess, ConnectionProperties cp, boolean needsProjectId)
    throws ODataException
  {
    // The session must already hold a Connection2 under "connection", or the cast fails.
    Connection2 connection = (Connection2)sess.getObject("connection");
    
    ConnectionDefaults.apply(cp, connection);
    
    String clientId = connection.lookup("oauthclientid");
    String clientSecret = connection.lookup("oauthclientsecret");
    // true when no own OAuth client is configured
    boolean noCredentials = (StringUtils.isNullOrEmpty(clientId)) && (StringUtils.isNullOrEmpty(clientSecret));
    // An explicit UseCDataCallback setting is never overridden; the default is switched on only
    // for IsCDataApp or when neither client id nor secret is set.
    if ((cp.count("UseCDataCallback") == 0) && 
      ((StringUtils.toBoolean(cp.get("IsCDataApp"), false)) || (noCredentials))) {
      cp.set("UseCDataCallback", "true");
    }
    // Runs after UseCDataCallback is settled so the helper sees the final value.
    OAuthHelper.configure(connection, cp, null);
    if (noCredentials)
    {
      String callback = cp.get("CallbackUrl");
      if (StringUtils.isNullOrEmpty(callback)) {
        callback = connection.lookup("CallbackUrl");
      }
      // A bare loopback callback with no port is replaced by the same host on port 33332.
      if ((StringUtils.isNullOrEmpty(callback)) || (StringUtils.areEqual("http://127.0.0.1/", callback))) {
        callback = "http://127.0.0.1:33332";
      }
      cp.set("callback_url", "https://oauth.provider.example/oauth/");
      // Without own credentials the local callback travels in the state value, while callback_url
      // points at the fixed provider endpoint.
      cp.set("state", callback);
    }
    if (!StringUtils.isNullOrEmpty(connection.lookup("ProjectId"))) {
      cp.set("ProjectId", connection.lookup("ProjectId"));
    } else if (needsProjectId) {
      throw ErrorBuilder.format("Connection property {0} is required", "ProjectId");
    }
    if (!StringUtils.isNullOrEmpty(connection.lookup("oauthaccesstoken"))) {
      cp.set("oauthaccesstoken", connection.lookup("oauthaccesstoken"));
    }
    if (!StringUtils.isNullOrEmpty(connection.lookup("SimpleUploadLimit"))) {
      cp.set("SimpleUploadLimit", connection.lookup("SimpleUploadLimit"));
    }
    // A verifier already on the properties wins over the connection's.
    if ((StringUtils.isNullOrEmpty(cp.get("PKCEVerifier"))) && 
      (!StringUtils.isNullOrEmpty(connection.lookup("PKCEVerifier")))) {
      cp.set("PKCEVerifier", connection.lookup("PKCEVerifier"));
    }
  }
}
