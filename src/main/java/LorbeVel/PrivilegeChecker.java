package LorbeVel;

/**
 * Decides whether a user may run a statement on a database of the MySQL-protocol server: a
 * statement that needs no privilege is allowed; otherwise the user must hold that privilege, or
 * ALL, on the database.
 */
final class PrivilegeChecker
{
    private final UserPrivileges database;

    private PrivilegeChecker(UserPrivileges database)
    {
        this.database = database;
    }

    /** The checker for a database found in the server's store of databases. */
    static PrivilegeChecker forDatabase(EntryStore databases, UserPrivileges database)
    {
        return new PrivilegeChecker(database);
    }

    public boolean isAllowed(String user, PrivilegeType privilege)
    {
        if (privilege == null)
            return true;
        return database.hasPrivilege(user, privilege) || database.hasPrivilege(user, PrivilegeType.All_priv);
    }
}
