package LorbeVel;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * The shared state of the MySQL-protocol server that its sessions work through: its databases
 * (with the connections serving them), the shared database that serves all of them when one is
 * configured, the catalogs of its providers, and its variables by scope.
 */
class ServerContext
{
    /** The databases of the server, by name. */
    final EntryStore privileges = new NameRegistry();

    /** The database every statement runs on when set; null when each database serves itself. */
    BackendConnection sharedDatabase;

    final ProviderRegistry providers = new ProviderRegistry();

    /** Where statements that change databases and users are recorded; null when not audited. */
    AuditLog auditLog;

    /** Where each statement run is logged; null when statements are not logged. */
    ExecutionLogger executionLogger;

    /** The server's GLOBAL variables, the version among them. */
    final SessionVariables serverVariables = new SessionVariables();

    final SessionVariables statusVariables = new SessionVariables();

    /** The server's settings: the daemon's options. */
    Map<String, String> settings = new Hashtable<String, String>();

    /** Reads the numeric options of the settings. */
    OptionResolver resolver;

    /** Checks the credentials of a login; null when none are checked. */
    SessionAuthenticator authenticator;

    /** The server version the greeting announces. */
    String greetingData = ProductInfo.version;

    private final Hashtable<String, SessionVariables> scopes = new Hashtable<String, SessionVariables>();

    ServerContext()
    {
        scopes.put("GLOBAL", serverVariables);
    }

    /**
     * The variables of the scope (GLOBAL, SESSION, or "@" for user variables); no scope means
     * SESSION.
     */
    public SessionVariables getVariables(String scope)
    {
        String key = scope == null ? "SESSION" : scope.toUpperCase(Locale.ROOT);
        synchronized (scopes)
        {
            SessionVariables variables = scopes.get(key);
            if (variables == null)
            {
                variables = new SessionVariables();
                scopes.put(key, variables);
            }
            return variables;
        }
    }

    /** The database of that name, or null. */
    public UserPrivileges get(String name)
    {
        return privileges.find(name);
    }
}
