package LorbeVel;

import java.util.Hashtable;

/**
 * OAuth flow that reads PKCE parameters from the context, runs the grant, and saves the resulting
 * tokens back into the context.
 */
public class OAuthHandler implements Authenticator {

    protected OAuthBuilder connection;
    protected String authMode;

    @Override
    public void configure(ConfigSession context)
            throws ConnectorException {
        connection = PkceParams.fromContext(context);


        // The scope is added only when it is set, so an empty scope is not sent.
        if (!StringUtils.isNullOrEmpty(context.getProperty("scope"))) {
            connection.getExtraParams().put("scope", context.getProperty("scope"));
        }

        authMode = context.getProperty("AuthMode");

        // Hook for subclasses, called after the base parameters and before the grant runs.
        configureConnection(context, connection);

        try {
            // AuthMode WEB selects flow mode 0. Anything else, including an unset mode, selects
            // mode 1.
            if (!StringUtils.isNullOrEmpty(authMode) && StringUtils.textEquals(authMode, "WEB")) {
                OAuthFlows.runGrantFlow(connection, context,
                        true, 0);
            } else {
                OAuthFlows.runGrantFlow(connection, context, true,
                        1);
            }
        } catch (ConnectorException ex3) {
            // handleError always throws, so the tokens are only stored after a successful grant.
            handleError(ex3);
        }

        storeTokens(context, connection);
    }

    public void configureConnection(ConfigSession context,
            PkceParams connection) throws ConnectorException {

    }

    /**
     * Saves the access token, refresh token and expiry, then persists the context.
     */
    public void storeTokens(ConfigSession context,
            PkceParams connection)
            throws ConnectorException {
        context.setProperty("OAuthAccessToken",
                connection.getAccessToken());
        context.setProperty("OAuthRefreshToken",
                connection.getRefreshToken());
        context.setProperty("ExpiresIn",
                connection.getExpiresIn() + "");

        context.save();
    }

    /**
     * Always throws. An error parameter in the response with no authorization code becomes code
     * 262147, with the description appended when there is one. The exact timeout message becomes
     * code 262145. Anything else is rethrown unchanged.
     */
    public void handleError(ConnectorException error) throws ConnectorException {

        Hashtable vals = connection.getResponseValues();
        String errorDescriptionParam;
        // The name of the description parameter can be configured. It falls back to "error" when
        // unset or empty.
        if (connection.getConfig() != null) {
            errorDescriptionParam = StringUtils.defaultIfEmpty(
                    (connection.getConfig().getSetting("errorDescriptionParameterName")),
                    "error");
        } else {
            errorDescriptionParam = "error";
        }
        String hasError = (String) vals.get("error");
        // Error text that comes back through this hosted redirect URL is normalized before use.
        boolean hostedRedirect = StringUtils.textEquals(connection.getServiceUrl(),
                "https://oauth.vendor.example/oauth/");
        if (!StringUtils.isNullOrEmpty(hasError)
                && StringUtils.isNullOrEmpty(connection.getCode())) {
            if (hostedRedirect) {
                hasError = StringUtils.normalizeText(hasError);
            }

            String errorDescription = (String) vals.get(errorDescriptionParam);
            if (!StringUtils.isNullOrEmpty(errorDescription)) {
                if (hostedRedirect) {
                    hasError = hasError + " : " +
                            StringUtils.normalizeText(errorDescription);
                } else {
                    hasError = hasError + " : " + errorDescription;
                }
            }
            throw ExceptionFactory.newException(
                    262147,
                    hasError, new Object[0]);
        } else {
            if (error.getMessage().equals(
                    "Timeout. Please try again.")) {
                throw ExceptionFactory
                        .newException(
                                262145,
                                "Request timed out. Either there is a server issue, or you've entered wrong credentials or wrong callback url.",
                                new Object[0]);
            } else {
                throw error;
            }
        }

    }

    @Override
    public String getAuthUrl() {
        return "";
    }
}
