package LorbeVel;

import java.util.Hashtable;

/**
 * Makes the OAuth parameters (PkceParams) of an exchange from a session or from connection properties.
 */
class OAuthBuilder extends PkceParams {

    // ---- creation -------------------------------------------------------------------------------

    static OAuthBuilder fromSession(ConfigSession session) throws ODataException {
        OAuthBuilder b = new OAuthBuilder();
        for (String key : KEYS) {
            b.set(key, session.getProperty(key));
        }
        b.session = session;
        b.source = session.getConfig();
        return b;
    }

    static OAuthBuilder create(ConfigSession session) throws ODataException {
        return fromSession(session);
    }

    static OAuthBuilder fromSettings(ConfigSession session) throws ODataException {
        return fromSession(session);
    }

    static OAuthBuilder fromParams(Parameters params) throws ODataException {
        OAuthBuilder b = new OAuthBuilder();
        for (String key : KEYS) {
            b.set(key, params.getProperty(key));
        }
        b.source = params;
        return b;
    }

    static OAuthBuilder fromProperties(ConnectionProperties props) throws ODataException {
        return fromParams(props);
    }

    /** The settings of the session's connection, or null when the parameters come from no session. */
    SettingsProvider getConfig() throws ODataException {
        return session == null ? null : new DefaultConnectionSettings((SchemaAccess) session.getObject("connection"));
    }

    /** Like fromParams, with the extra OAuth parameters taken in the case the user wrote them. */
    static OAuthBuilder withCaseSensitiveParams(Parameters params, Hashtable caseSensitive) throws ODataException {
        OAuthBuilder b = fromParams(params);
        b.params.putAll(caseSensitive);
        return b;
    }
}
