package LorbeVel;

/**
 * Creates the metadata cache of a connection.
 */
class MetaCacheFactory
{
    public MetaCacheBase create(Connection2 context)
    {
        return new MetaCacheBase();
    }
}
