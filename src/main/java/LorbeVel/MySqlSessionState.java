package LorbeVel;

/**
 * The state of one authenticated MySQL-protocol session: the user it signed in as, its current
 * database (null until one is chosen), that database's catalog as its provider serves it, and the
 * provider's session.
 * SessionState is the name of an ASN.1 element.
 */
class MySqlSessionState
{
    SessionUser user;

    UserPrivileges currentDatabase;

    Catalog catalog;

    /** The session of the data provider that serves it. */
    ProviderSession provider;
}
