package LorbeVel;

/**
 * Forwards every call unchanged to the wrapped provider. The listener and settings are stored but
 * not used by any method here.
 */
public class DelegatingConnection implements ExtendedHandle {

    private final RequestHandler2 delegate;
    private final HttpResponseHandler2 options;
    private final DataSession context;

    public DelegatingConnection(RequestHandler2 delegate, HttpResponseHandler2 options, DataSession context) {
        this.delegate = delegate;
        this.options = options;
        this.context = context;
    }

    @Override
    public NodeStatus prepare(StorageNode request) throws ODataException {
        return delegate.prepare(request);
    }

    @Override
    public void run(StorageNode request) throws ODataException {
        delegate.run(request);
    }

    @Override
    public ObjectFilterList query(StorageNode request) throws ODataException {
        return delegate.query(request);
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public RequestHandler2 getDelegate() {
        return delegate;
    }
}
