package LorbeVel;

/**
 * Wraps each visited segment as writable and hands it to the configurer. It does nothing when the
 * configurer is null.
 */
public class StreamHandlerAdapter implements TreeVisitor {
    private RequestConfigurer configurer = null;

    public StreamHandlerAdapter(RequestConfigurer configurer) {
        this.configurer = configurer;
    }

    @Override
    public void visit(CallContext2 context, AttributeItem segment) throws ODataException {
        if (this.configurer != null) {
            FeedItemWrapper wrapper = new FeedItemWrapper(segment);
            wrapper.setWritable(true);
            try {
                this.configurer.configure(wrapper);
            } catch (ODataException e) {
                throw e;
            } catch (ConnectorException e) {
                throw ErrorFactory2.wrap(e);
            }
        }
    }
}
