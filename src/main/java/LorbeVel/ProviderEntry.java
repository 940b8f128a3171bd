package LorbeVel;

/**
 * A data provider of the MySQL-protocol server: the name it serves under, and a session of its
 * own for each client session.
 */
final class ProviderEntry
{
    private final String name;

    ProviderEntry(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public ProviderSession newInstance()
    {
        return new ProviderSession();
    }
}
