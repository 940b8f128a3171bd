package LorbeVel;

/**
 * A link of the connection chain, under the connection model: the connection's metadata cache
 * (CachingMetadata), which answers the tables, columns and other metadata the connection below it
 * gave once (as the CacheMetadata* settings allow); every other call goes on to that connection.
 */
class ChainedDelegate extends CachingMetadata {
    ChainedDelegate(SchemaAccess config, Connection3 next) throws Exception {
        super((Connection2) config, next);
        initialize();
    }

    /** The cache closes, and then the connection below it. */
    @Override
    public void close() throws Exception {
        try {
            super.close();
        } finally {
            if (delegate != null)
                delegate.close();
        }
    }
}
