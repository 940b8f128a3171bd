package LorbeVel;

public class OAuthAuthenticator2 extends OAuthHandler {

  public void configure(ConfigSession metadata) throws ConnectorException {
    try {
      super.configure(metadata);
    }
    // an unbalanced HTML head in the response points to a rejected verifier
    catch (Exception ex) {
      // A parse failure on an unbalanced HTML head is reported as a likely bad verifier; every
      // other failure uses the same code with no message.
      if (StringUtils.messageOf(ex).contains("Unbalanced element tag: head")) {
        throw MessageResolver.createError(ex, ErrorCode.OAUTH,
            196612,
            "Unsuccessful authentication. Check the verifier.");
      }

      throw MessageResolver.createError(ex, ErrorCode.OAUTH,
          196612,
          null);
    }

  }

  public void configureConnection(ConfigSession metadata, PkceParams pkce) throws ConnectorException {
    // Only APP auth mode asks for offline token access.
    if (StringUtils.isEqual(metadata.getProperty("AuthMode"), "APP")) {
      pkce.getParams().put("token_access_type", "offline");
    }
    HttpRequest driveRequest = new HttpRequest(metadata.getConfig(), (Logger2) metadata.getObject("logger"));
    driveRequest.setAccept("application/json");
    pkce.apply(driveRequest);

  }
}
