package LorbeVel;

/**
 * Builds writable property sets backed by a new Element.
 */
public class ConfigFactory {

    public static ConnectionProperties createEmpty() {
        Element node = new Element();
        FeedItemWrapper wrapper = new FeedItemWrapper(node);
        wrapper.setWritable(true);
        return wrapper;
    }

    public static ConnectionProperties copyConfig(ConnectionProperties config) throws ConnectorException {
        Element node = new Element();
        // Assumes the config is a FeedItemWrapper; any other implementation causes a
        // ClassCastException.
        node.mergeFrom(((FeedItemWrapper) config).getItem(), true);
        FeedItemWrapper wrapper = new FeedItemWrapper(node);
        wrapper.setWritable(true);
        return wrapper;
    }
}
