package LorbeVel;

/**
 * The script operation utiladoopsRefreshOAuth: runs the OAuth operation as its
 * RefreshOAuthAccessToken call, which refreshes the access token with the stored refresh token.
 */
public class RefreshOAuthOperation implements Authenticator {

    @Override
    public void configure(ConfigSession session) throws ConnectorException {
        session.setProperty("operation", "RefreshOAuthAccessToken");
        new OAuthOperation().configure(session);
    }

    @Override
    public String getAuthUrl() {
        return "";
    }
}
