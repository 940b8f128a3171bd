package LorbeVel;

import java.util.Iterator;

/**
 * Storage handler over an SFTP connection. Low-level errors are turned into resource-specific
 * errors.
 */
class FileSystemAdapter implements RequestHandler2 {
    private final SftpConnection client;
    private final DataSession options;
    private final HttpResponseHandler2 listener;

    FileSystemAdapter(final DataSession options, final HttpResponseHandler2 listener) throws ODataException {
        this.options = options;
        this.listener = listener;
        this.client = new SftpConnection(options);
    }

    @Override
    public NodeStatus prepare(final StorageNode node) throws ODataException {
        // Lists the parent directory and matches the entry name to find out whether
        // the resource exists and whether it is a file or a directory.

        final String resourcePath = FileUriUtils.removeLeadingSeparator(FileUriUtils.removeTrailingSeparator(node.getAbsolutePath()));
        final String[] pathParts =  StringUtils.isEmpty(resourcePath) ? new String[0] : StringUtils.split(resourcePath, false, "/", false);
        // Base path is every segment except the last. For root, pathParts is empty and the end
        // index is -1.
        final String basePath = StringUtils.join("/", pathParts, 0, pathParts.length - 1);
        // The parent is listed before the root check, so even the root path triggers a directory
        // listing.
        final ObjectFilterList baseEntries = this.listEntries(new StorageNode(node.getProvider(), basePath), false);

        // If the path is empty, we are root, which is always present
        final boolean isRoot = (pathParts.length == 0);
        if (isRoot) {
            return NodeStatus.directory();
        }

        final String entryName = pathParts[pathParts.length - 1];
        for (Iterator iterator = baseEntries.iterator(); iterator.hasNext();) {
            StorageNode node1 = (StorageNode) iterator.next();
            // Only the last path segment is matched against the parent's entries.
            if (StringUtils.matchesName(node1.getName(), entryName)) {
                return node1.isDirectory() ?
                        NodeStatus.directory() : NodeStatus.file();
            }
        }

        return NodeStatus.notFound();
    }

    @Override
    public void run(final StorageNode node) throws ODataException {
        try {
            ConnectionConfigurer.removeFile(client, listener, node);
        }
        catch (final Exception ex) {
            throw translateException(node, ex);
        }
    }

    @Override
    public ObjectFilterList query(final StorageNode node) throws ODataException {
        return this.listEntries(node, true);
    }

    public ObjectFilterList listEntries(final StorageNode node, final boolean filesOnly) throws ODataException {
        try {
            return ConnectionConfigurer.listDirectory(client, options, listener, node.getAbsolutePath(), filesOnly);
        }
        catch (final Exception ex) {
            ErrorLogger.logError(ex);
            throw translateException(node, ex);
        }
    }

    @Override
    public void close() {
        // The listener is told first so it stops before the connection goes down.
        if (listener != null) {
            // Let the listener know we're going away 
            listener.abort();
        }

        try {
            client.disconnect();
        }
        catch (final RuntimeCryptoException ex) {
            ErrorLogger.logWarning(ex);
        }
    }

    @Override
    public void reset() {
        if (listener != null) {
            // Let the listener know we're done 
            listener.finish();
        }

        try {
            client.reset();
        }
        catch (final RuntimeCryptoException ex) {
            ErrorLogger.logWarning(ex);
        }
    }

    private static ODataException translateException(final StorageNode node, final Exception ex) {
        final String errorMessage = StringUtils.messageOf(ex);
        // Error text is matched to map server messages to specific errors; any other message is
        // wrapped generically.
        if (StringUtils.containsAny(errorMessage, true, new String[]{"path does not exist", "No such path", "no such file", "does not exist"}) ||
                StringUtils.containsIgnoreCase(errorMessage, "Open remote directory failed [5]", true)) {
            return ErrorFactory3.newResourceNotFoundError(node.getAbsolutePath(), ex);
        }

        if (StringUtils.containsWord(errorMessage, "not a directory", true)) {
            return ErrorFactory3.newNotDirectoryError(node.getAbsolutePath(), ex);
        }

        if (StringUtils.containsAny(errorMessage, true, new String[]{"Permission denied"})) {
            return ErrorFactory3.newPermissionDeniedError(node.getAbsolutePath(), ex);
        }

        return ErrorFactory2.wrap((Throwable) ex);
    }
}
