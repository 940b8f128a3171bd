package LorbeVel;

/**
 * An operation that puts a current OAuth access token in the session for the requests that follow:
 * unlike OAuthAuthenticator's authorization, which only registers the token request, apply gets the
 * token at once (from the token store, fetched or refreshed as the grant needs) and stores it in the
 * root config as "token", where the requests read their bearer token.
 */
class PropertySetter extends OAuthAuthenticator {

  /** Gets the access token oauthConfig's settings lead to and stores it in the root config as "token". */
  public void apply(ConfigSession context, AzureOAuthConfig oauthConfig) throws ODataException {
    try {
      Parameters rootConfig = oauthConfig.authorize(context);
      SchemaAccess cs = (SchemaAccess) context.getObject("connection");
      String token = authorizeInternal(context, oauthConfig, rootConfig, new DefaultConnectionSettings(cs),
          getAuthUrlFor(cs, oauthConfig), false);
      context.getRootConfig().setProperty("token", token);
    }
    catch (ODataException e) {
      throw e;
    }
    catch (ConnectorException e) {
      throw ExceptionWrapper.wrap(e);
    }
  }
}
