package LorbeVel;

import java.util.Iterator;

/**
 * A wrapper for a handler that limits the depth of the directory structure. The max depth is determined from the IncludeSubdirectories and DirectoryRetrievalDepth config options.
 */
class DepthLimitedDelegate implements ExtendedHandle {

    private final RequestHandler2 delegate;
    private final DataSession config;

    public DepthLimitedDelegate(RequestHandler2 delegate, DataSession config) {
        this.delegate = delegate;
        this.config = config;
    }

    @Override
    public NodeStatus prepare(StorageNode entry) throws ODataException {
        return delegate.prepare(entry);
    }

    @Override
    public void run(StorageNode entry) throws ODataException {
        delegate.run(entry);
    }

    @Override
    public ObjectFilterList query(StorageNode entry) throws ODataException {
        ObjectFilterList entries = RemotePaths.noFileFilter();
        boolean includeSubdirs = StringUtils.toBoolean(config.getProperty("IncludeSubdirectories"), false);
        // Missing or unparsable DirectoryRetrievalDepth defaults to -1, which is unlimited when
        // subdirectories are included.
        int maxDepth = StringUtils.toInt(config.getProperty("DirectoryRetrievalDepth"), -1);
        // Overrides any configured depth, so a depth setting has no effect unless
        // IncludeSubdirectories is true.
        if (!includeSubdirs) {
            maxDepth = 0;
        }
        String startingPath = entry.getAbsolutePath();
        for (Iterator iterator = delegate.query(entry).iterator(); iterator.hasNext();) {
            StorageNode child = (StorageNode) iterator.next();
            // For example with maxDepth 1, a child two levels below the start is dropped; with -1
            // every child is offered to the filter.
            if (RemotePaths.countPathLevels(startingPath, child) <= maxDepth || maxDepth == -1) {
                entries.addIfMatched(child);
            }
        }
        return entries;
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
