package LorbeVel;

/**
 * Passes prepare, close and reset straight to the executor; run and query build a new helper on
 * each call.
 */
public class ExecutorWrapper implements ExtendedHandle
{
    private final RequestHandler2 _executor;
    private final DataSession _session;
    private final HttpResponseHandler2 _options;

    public ExecutorWrapper(RequestHandler2 executor, DataSession session, HttpResponseHandler2 options)
    {
        _executor = executor;
        _session = session;
        _options = options;
    }

    @Override
    public NodeStatus prepare(StorageNode url) throws ODataException
    {
        return _executor.prepare(url);
    }

    @Override
    public void run(StorageNode url) throws ODataException
    {
        new FileExtractor(_executor, _session, _options).extract(url);
    }

    @Override
    public ObjectFilterList query(StorageNode url) throws ODataException
    {
        DirectoryListing listing = new DirectoryListing(_executor, _session, _options);
        listing.extract(url);
        return listing.getResults();
    }

    @Override
    public void close()
    {
        _executor.close();
    }

    @Override
    public void reset()
    {
        _executor.reset();
    }

    @Override
    public RequestHandler2 getDelegate()
    {
        return _executor;
    }
}
