package LorbeVel;

/**
 * Forwards every call unchanged to the wrapped provider. The listener and settings are stored but
 * not used by any method here.
 */
public class DelegatingConnection implements ExtendedHandle {

    private final DataProvider delegate;
    private final ConnectionListener options;
    private final ProviderSettings context;

    public DelegatingConnection(DataProvider delegate, ConnectionListener options, ProviderSettings context) {
        this.delegate = delegate;
        this.options = options;
        this.context = context;
    }

    @Override
    public EntryType prepare(EntryRequest request) throws ConnectorException {
        return delegate.prepare(request);
    }

    @Override
    public void run(EntryRequest request) throws ConnectorException {
        delegate.run(request);
    }

    @Override
    public EntryList query(EntryRequest request) throws ConnectorException {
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
    public DataProvider getProvider() {
        return delegate;
    }
}
