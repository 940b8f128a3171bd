package LorbeVel;

import java.util.Iterator;

/**
 * Storage handler built on FtpConnection2. Protocol errors are translated into typed not-found,
 * not-directory and permission errors.
 */
class RemoteFileAccessor implements RequestHandler2 {
    private final FtpConnection2 remoteFiles;
    private final DataSession request;
    private final HttpResponseHandler2 listener;

    RemoteFileAccessor(DataSession dataSession, HttpResponseHandler2 httpResponseHandler2) throws ODataException {
        this.request = dataSession;
        this.listener = httpResponseHandler2;
        this.remoteFiles = new FtpConnection2(dataSession);
    }

    @Override // LorbeVel.RequestHandler2
    public NodeStatus prepare(StorageNode storageNode) throws ODataException {
        String[] segments;
        // Outer slashes are trimmed, so "/a/b/" gives the segments [a, b], and the parent "a" is
        // listed to look up "b".
        String path = FileUriUtils.removeLeadingSeparator(FileUriUtils.removeTrailingSeparator(storageNode.getAbsolutePath()));
        if (StringUtils.isEmpty(path)) {
            segments = new String[0];
        } else {
            segments = StringUtils.split(path, false, "/", false);
        }
        // The parent is listed before the root check, so a root path still lists "" and can throw
        // a listing error.
        ObjectFilterList entries = listEntries(new StorageNode(storageNode.getProvider(), StringUtils.join("/", segments, 0, segments.length - 1)), false);
        boolean isRoot = segments.length == 0;
        if (isRoot) {
            return NodeStatus.directory();
        }
        String lastSegment = segments[segments.length - 1];
        Iterator it = entries.iterator();
        while (true) {
            if (it.hasNext()) {
                StorageNode entry = (StorageNode) it.next();
                // Names are compared ignoring case; the first match decides between directory and
                // file.
                if (StringUtils.equalsIgnoreCase(entry.getName(), lastSegment)) {
                    if (entry.isDirectory()) {
                        return NodeStatus.directory();
                    }
                    return NodeStatus.file();
                }
            } else {
                break;
            }
        }
        return NodeStatus.notFound();
    }

    @Override // LorbeVel.RequestHandler2
    public void run(StorageNode storageNode) throws ODataException {
        try {
            ConnectionConfigurer.removeFile(this.remoteFiles, this.listener, storageNode);
        } catch (Exception e) {
            throw toStorageError(storageNode, e);
        }
    }

    @Override // LorbeVel.RequestHandler2
    public ObjectFilterList query(StorageNode storageNode) throws ODataException {
        return listEntries(storageNode, true);
    }

    private ObjectFilterList listEntries(StorageNode storageNode, boolean subdirectories) throws ODataException {
        try {
            return ConnectionConfigurer.listDirectory(this.remoteFiles, this.request, this.listener, storageNode.getAbsolutePath(), subdirectories);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            throw toStorageError(storageNode, e);
        }
    }

    /**
     * The listener is aborted before disconnecting. Crypto errors during disconnect are only
     * logged, so close never throws them.
     */
    @Override // LorbeVel.RequestHandler2
    public void close() {
        if (this.listener != null) {
            this.listener.abort();
        }
        try {
            this.remoteFiles.disconnect();
        } catch (RuntimeCryptoException e) {
            ErrorLogger.logWarning(e);
        }
    }

    /**
     * Same order as close, but the listener is finished instead of aborted; resetting the
     * connection state signs off as well.
     */
    @Override // LorbeVel.RequestHandler2
    public void reset() {
        if (this.listener != null) {
            this.listener.finish();
        }
        try {
            this.remoteFiles.resetState();
        } catch (RuntimeCryptoException e) {
            ErrorLogger.logWarning(e);
        }
    }

    private static ODataException toStorageError(StorageNode storageNode, Exception exc) {
        String message = StringUtils.getMessage(exc);
        // Only a message that contains 550 is classified further; everything else is wrapped
        // generically. Among the 550 checks, the not-found phrases are tried first.
        if (StringUtils.contains(message, "550", false)) {
            if (StringUtils.containsAny(message, true, new String[]{"Failed to change directory", "No such file or directory", "No such file", "No such directory", "not found"})) {
                return ErrorFactory3.newResourceNotFoundError(storageNode.getAbsolutePath(), exc);
            }
            if (StringUtils.contains(message, "not a directory", true)) {
                return ErrorFactory3.newNotDirectoryError(storageNode.getAbsolutePath(), exc);
            }
            if (StringUtils.containsAny(message, true, new String[]{"Permission denied", "Access is denied", "Not enough privileges"})) {
                return ErrorFactory3.newPermissionDeniedError(storageNode.getAbsolutePath(), exc);
            }
        }
        return ErrorFactory2.wrap(exc);
    }
}
