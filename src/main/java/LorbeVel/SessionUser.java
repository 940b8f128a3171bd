package LorbeVel;

/**
 * The user a MySQL-protocol session signed in as, and the host it connected from.
 */
final class SessionUser
{
    private final String name;

    private final String host;

    SessionUser(String name, String host)
    {
        this.name = name;
        this.host = host;
    }

    public String getName()
    {
        return name;
    }

    public String getHost()
    {
        return host;
    }
}
