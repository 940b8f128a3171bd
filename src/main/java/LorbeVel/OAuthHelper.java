package LorbeVel;

import java.util.function.UnaryOperator;

/**
 * Copies a connection's OAuth settings (OAuthClientId, CallbackURL, OAuthAccessToken, ...) into the
 * parameters of an OAuth request under the names the OAuth code reads (client_id, callback_url,
 * AuthToken, ...).
 */
class OAuthHelper {

    /** The hosted callback page used when the connection gives no CallbackURL. */
    static final String defaultServerUrl = "https://oauth.provider.example/oauth/";

    /** Connection setting name, OAuth parameter name. */
    private static final String[][] NAMES = {
        { "OAuthClientId", "client_id" },
        { "OAuthClientSecret", "client_secret" },
        { "CallbackURL", "callback_url" },
        { "OAuthAccessToken", "AuthToken" },
        { "OAuthAccessTokenSecret", "AuthSecret" },
        { "OAuthRefreshToken", "refresh_token" },
        { "OAuthVerifier", "verifier" },
        { "OAuthGrantType", "granttype" },
        { "Scope", "scope" },
    };

    /** Sets each OAuth parameter from the setting of the source; the callback defaults to callbackUrl. */
    private static void apply(UnaryOperator<String> source, Parameters params, String callbackUrl)
            throws ODataException {
        for (String[] name : NAMES) {
            String value = source.apply(name[0]);
            if (!StringUtils.isEmpty(value)) {
                params.set(name[1], value);
            }
        }
        if (StringUtils.isEmpty(params.get("callback_url")) && !StringUtils.isEmpty(callbackUrl)) {
            params.set("callback_url", callbackUrl);
        }
    }

    /** Like apply, with an access token and token secret given by the caller taking the place of the settings'. */
    private static void apply(UnaryOperator<String> source, Parameters params, String accessToken,
            String tokenSecret, String callbackUrl) throws ODataException {
        apply(source, params, callbackUrl);
        if (!StringUtils.isEmpty(accessToken)) {
            params.set("AuthToken", accessToken);
        }
        if (!StringUtils.isEmpty(tokenSecret)) {
            params.set("AuthSecret", tokenSecret);
        }
    }

    static void applyOAuth2Params(SettingsProvider settings, Parameters params, String callbackUrl)
            throws ODataException {
        apply(settings::getSetting, params, callbackUrl);
    }

    static void applyOAuth2ParamsWithCallback(SettingsProvider settings, Parameters params, String accessToken,
            String tokenSecret, String callbackUrl) throws ODataException {
        apply(settings::getSetting, params, accessToken, tokenSecret, callbackUrl);
    }

    static void applyDefaultOAuthCredentials(SettingsProvider settings, Parameters params) throws ODataException {
        applyOAuth2Params(settings, params, defaultServerUrl);
    }

    static void applyOAuth2Credentials(SchemaAccess request, Parameters params, String callbackUrl)
            throws ODataException {
        apply(request::getProperty, params, callbackUrl);
    }

    static void applyOAuth2CredentialsWithCallback(SchemaAccess request, Parameters params, String accessToken,
            String tokenSecret, String callbackUrl) throws ODataException {
        apply(request::getProperty, params, accessToken, tokenSecret, callbackUrl);
    }

    /** OAuth 1.0: the client id and secret are the consumer key and secret, under the same names. */
    static void applyCredentials(SchemaAccess request, Parameters params, String callbackUrl) throws ODataException {
        applyOAuth2Credentials(request, params, callbackUrl);
    }

    static void applyCredentialsWithCallback(SchemaAccess request, Parameters params, String accessToken,
            String tokenSecret, String callbackUrl) throws ODataException {
        applyOAuth2CredentialsWithCallback(request, params, accessToken, tokenSecret, callbackUrl);
    }

    /** Fills params from the connection; with UseCDataCallback the hosted callback page is the default. */
    static void configure(SchemaAccess request, Parameters params, String callbackUrl) throws ODataException {
        apply(request::getProperty, params, defaultCallback(params, callbackUrl));
    }

    static void configure(SchemaAccess request, Parameters params) throws ODataException {
        configure(request, params, null);
    }

    static void configure(Connection2 connection, Parameters params, String callbackUrl) throws ODataException {
        apply(connection::getProperty, params, defaultCallback(params, callbackUrl));
    }

    private static String defaultCallback(Parameters params, String callbackUrl) throws ODataException {
        if (StringUtils.isEmpty(callbackUrl) && StringUtils.parseBoolean(params.get("UseCDataCallback"), false)) {
            return defaultServerUrl;
        }
        return callbackUrl;
    }

    /** Gives the OAuth parameters that are only set under their connection names the names the OAuth code reads. */
    static void normalizeOAuthParams(Parameters params) throws ODataException {
        for (String[] name : NAMES) {
            String value = params.get(name[0]);
            if (StringUtils.isEmpty(params.get(name[1])) && !StringUtils.isEmpty(value)) {
                params.set(name[1], value);
            }
        }
    }

    static void migrateLegacyAuthParams(Parameters params) throws ODataException {
        normalizeOAuthParams(params);
    }

    /** Runs the authorization step (building the URL to sign in at, or fetching the token) on the session. */
    static void authorize(ConfigSession session, OAuthAuthUrlBuilder step) throws ODataException {
        step.configure(session);
    }
}
