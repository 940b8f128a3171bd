package LorbeVel;

import java.util.Hashtable;

/**
 * A database of the MySQL-protocol server as its registry (EntryStore) keeps it: the name clients
 * use, the label logged for it, the connection its statements run through and the value
 * registered with it, and the privileges each user holds on it.
 */
class UserPrivileges
{
    private final String name;

    private final String label;

    private final BackendConnection connection;

    private final Object value;

    private final Hashtable<String, PrivilegeDefinition> users = new Hashtable<String, PrivilegeDefinition>();

    UserPrivileges(String name, String label, BackendConnection connection, Object value)
    {
        this.name = name;
        this.label = label;
        this.connection = connection;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }

    /** The connection the database's statements run through. */
    public BackendConnection getConnection()
    {
        return connection;
    }

    public Object getValue()
    {
        return value;
    }

    /** Gives a user (named by the definition) its privileges on the database. */
    public void addUser(PrivilegeDefinition user)
    {
        users.put(user.getName(), user);
    }

    public String[] getUsers()
    {
        return users.keySet().toArray(new String[0]);
    }

    /** Whether the user holds the privilege on the database; unknown users hold none. */
    public boolean hasPrivilege(String user, PrivilegeType privilege)
    {
        PrivilegeDefinition definition = user == null ? null : users.get(user);
        return definition != null && definition.getPrivilege(privilege) == YesNo.YES;
    }
}
