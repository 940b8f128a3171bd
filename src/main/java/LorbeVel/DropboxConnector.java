package LorbeVel;

/**
 * The authentication settings of Dropbox connections: OAuth 2.0 against Dropbox's authorization
 * and token endpoints, filled into the connection properties by connect.
 */
class DropboxConnector extends AbstractAuthConfig {

  DropboxConnector() {
    this.authType = AuthType.OAUTH2;
    this.authorizeUrl = "https://www.dropbox.com/oauth2/authorize";
    this.accessTokenUrl = "https://api.dropboxapi.com/oauth2/token";
  }
}
