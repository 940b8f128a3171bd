package LorbeVel;

import java.util.ArrayList;

/**
 * Wraps a provider and adds listing that can recurse into subdirectories with a depth limit.
 */
class RecursiveListing implements ExtendedHandle
{
    private final RequestHandler2 provider;
    private final DataSession settings;

    private ObjectFilterList result;
    private boolean includeSubdirectories;
    private int maxDepth;

    public RecursiveListing(RequestHandler2 provider, DataSession pool) throws ODataException
    {
        this.provider = provider;
        this.settings = pool;
    }

    @Override
    public NodeStatus prepare(StorageNode node) throws ODataException
    {
        return provider.prepare(node);
    }

    @Override
    public void run(StorageNode node) throws ODataException
    {
        provider.run(node);
    }

    @Override
    public ObjectFilterList query(StorageNode node) throws ODataException
    {
        // Settings are read again on each query, so property changes take effect on the next
        // listing.
        result = RemotePaths.noFileFilter();

        includeSubdirectories = StringUtils.toBoolean(settings.getProperty("IncludeSubdirectories"), false);

        // -1 means no depth limit. With 0, only the top level is listed, even when subdirectories
        // are included.
        maxDepth = StringUtils.parseIntOrDefault(settings.getProperty("DirectoryRetrievalDepth"), -1);

        ArrayList<StorageNode> nodes = provider.query(node);

        collectEntries(nodes, 0);

        return result;
    }

    @Override
    public void close()
    {
        provider.close();;
    }

    @Override
    public void reset()
    {
        provider.reset();
    }

    private void collectEntries(ArrayList<StorageNode> nodes, int depth) throws ODataException
    {

        for (StorageNode node : nodes)
        {
            // A directory is tested against the filter itself before any descent, so its children
            // are listed whether or not it matched.
            result.addIfMatched(node);

            if (node.isFile())
                continue;

            if (includeSubdirectories)
            {
                if (maxDepth == -1 || depth < maxDepth)
                {
                    ArrayList<StorageNode> children = PathUtils.listResources(this.provider, node, this.settings.getPool());
                    collectEntries(children, depth + 1);
                }
            }
        }
    }

    @Override
    public RequestHandler2 getDelegate()
    {
        return provider;
    }
}
