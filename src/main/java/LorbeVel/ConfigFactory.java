package LorbeVel;

/**
 * Builds writable property sets backed by a new AttributeItem.
 */
public class ConfigFactory {

    public static ConnectionProperties createEmpty() {
        AttributeItem node = new AttributeItem();
        FeedItemWrapper wrapper = new FeedItemWrapper(node);
        wrapper.setWritable(true);
        return wrapper;
    }

    public static ConnectionProperties copyConfig(Parameters config) throws ODataException {
        AttributeItem node = new AttributeItem();
        // Assumes the config is a FeedItemWrapper; any other implementation causes a
        // ClassCastException.
        node.mergeFrom(((FeedItemWrapper) config).getItem(), true);
        FeedItemWrapper wrapper = new FeedItemWrapper(node);
        wrapper.setWritable(true);
        return wrapper;
    }
}
