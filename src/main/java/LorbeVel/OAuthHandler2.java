package LorbeVel;

/**
 * Fetches an OAuth token and stores it in the settings, then saves them.
 */
public class OAuthHandler2 implements Authenticator {

    private final boolean useShortExpiry;

    public OAuthHandler2(boolean useShortExpiry) {
        this.useShortExpiry = useShortExpiry;
    }

    @Override
    public void configure(ConfigSession context) throws ODataException {
        OAuthTokenAcquirer acquirer = new OAuthTokenAcquirer();

        String accessToken = acquirer.fetchToken(context);

        context.getSettings().putValue("oauthaccesstoken", accessToken);
        // The refresh-token slot is filled from getAccessToken().
        context.getSettings().putValue("oauthrefreshtoken", acquirer.getAccessToken());
        String expiresIn = acquirer.getExpiresIn();
        // With short expiry the stored lifetime is forced to "300" regardless of what the server
        // returned.
        if (this.useShortExpiry) {
            expiresIn = "300";
        }
        context.getSettings().putValue("expiresin", expiresIn);
        context.save();
    }

    @Override
    public String getAuthUrl() {
        return null;
    }
}
