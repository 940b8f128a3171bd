package LorbeVel;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lists local folders and reads local files for a StorageNode.
 */
public class LocalFileSource implements RequestHandler2 {
    
    private BinaryStream reader = null;
    private final HttpResponseHandler2 listener;
    private final DataSession context;
    /**
     * Set by close; the read loop checks it before each block.
     */
    private boolean cancelled = false;
   
    /**
     * Creates a handler for use during a query operation.
     * 
     * @param context Current session
     * @param listener Receives the file contents
     * @throws ODataException 
     */
    public LocalFileSource(DataSession context, HttpResponseHandler2 listener) throws ODataException {
        this.context = context;
        this.listener = listener;
    }
    
    @Override
    public ObjectFilterList query(StorageNode node) throws ODataException {
        context.getConnection().trace("diskio", "ListFilesFromLocalFolder");
        try {
            String abspath = node.getAbsolutePath();

            // A trailing separator is added so that abspath + filename below forms a child path.
            if (!abspath.endsWith(File.separator))
                abspath += File.separator;

            // Get the list of filters to apply to the file list
            ObjectFilterList list = RemotePaths.readFileFilter(context);
            
            String[] filenames = listDirectory(abspath);
            // With no names, the filter list is returned without any entries added.
            if (filenames == null) {
                return list;
            }
            String normalizedPath = StringUtils.normalizePath(abspath); 
            // Construct a StorageNode for each file in the directory and add it to the list
            for (String filename : filenames) {
                File file = new File(normalizedPath, filename);
                String fullname = abspath + filename;
                // Folders keep a trailing separator in their full name, which sets them apart from
                // files.
                if (file.isDirectory())
                    fullname += File.separator;
                list.addIfMatched(new StorageNode(context.getAuthMode(), fullname, filename, file.isFile(), file.lastModified()));
            }
            
            return list;
        }
        // Translate errors to runtime exceptions
        catch (Exception e) {
            // Every failure, ODataException included, leaves as a runtime exception.
            throw ErrorMapper.toRuntime(e);            
        }
    }
    
    /**
     * Never returns a null listing of its own: a null list throws a not-directory error when the
     * path is a file, and a listing-failed error otherwise.
     */
    private static String[] listDirectory(String path) throws HttpException {
        String normalizedPath = StringUtils.normalizePath(path);
            
        String[] values;
        
        try {
            values = new java.io.File(normalizedPath).list();
        }
        catch(Exception e) {
            throw ErrorFactory3.newListingFailedError(path, e);
        }
            
        // File.list gives null when the path is not a folder or the folder cannot be read.
        if (values == null) {
            // A file in place of the folder gets its own error
            boolean isFile;
            try {
                isFile = StringUtils.isFile(normalizedPath);
            }
            catch(Exception e) {
                // When the file check itself fails, the general listing error is used.
                isFile = false;
            }
                
            if (isFile) {
                throw ErrorFactory3.newNotDirectoryError(path, (Exception)null);
            }
                    
            throw ErrorFactory3.newListingFailedError(path, (Exception)null);
        }
            
        return StringUtils.filterNames(values);
    }
    
    /**
     * Determines whether a path names a file or a folder.
     * 
     * @param node
     * @return
     * @throws HttpException
     */
    @Override
    public NodeStatus prepare(StorageNode node) throws HttpException {    	
        // A path that is neither a file nor a folder, including a missing one, reports not found.
        if (StringUtils.isFile(node.getAbsolutePath()))
            return NodeStatus.file();            
        if (StringUtils.isDirectory(node.getAbsolutePath()))
            return NodeStatus.directory();
        return NodeStatus.notFound();            
    }
    
    @Override
    public void run(StorageNode node) throws ODataException {      
        try {       
            context.getConnection().trace("diskio", "ReadFromLocalFile");
            
            RemotePaths.validatePath(node.getAbsolutePath());
            
            // How much of the file to scan
            int rowScanDepth = StringUtils.toInt(context.getProperty("RowScanDepth"), 1000) * 2048;                        
                                     
            // Create the file reader
            try {
                reader = FileSourceFactory.create(node.getAbsolutePath(),false,rowScanDepth);
            }
            catch(Exception e) {                
                String msg = StringUtils.messageOf(e);
                
                // A missing file is recognised by the exception type or by common OS message
                // phrases; any other failure is rethrown unchanged.
                if (e instanceof FileNotFoundException || 
                    StringUtils.containsAny(msg, true, "cannot find the file",
                        "cannot find the path",
                        "file not found",
                        "no such file",
                        "could not find")) {
                    throw ErrorFactory3.newResourceNotFoundError(node.getAbsolutePath(), e);
                }
                if (StringUtils.containsAny(msg, true, "access is denied", "permission denied")) {
                    throw ErrorFactory3.newPermissionDeniedError(node.getAbsolutePath(), e);
                }
                
                throw e;
            }
                                
            // Rewind to the start
            if (reader.isOpen()) {
                reader.writeAt(0L, SeekOrigin.BEGIN);
            }
                        
            forwardFileContents();
        }
        // Translate errors to runtime exceptions
        catch (Exception e) {
            throw ErrorMapper.toRuntime(e);            
        }
    }
    
    
    //-----------------------------
    // RequestHandler2 implementation
    //-----------------------------
    
    @Override
    public void close() {
        // Stop forwarding and abort the listener
        cancelled = true;
        // Only sets the flag, so the loop stops before its next block; the listener is aborted
        // right away.
        if (listener != null)
            listener.abort();
    }
    
    @Override
    public void reset() {
        // Finishes the listener before closing the reader; close errors are ignored and the reader
        // field is kept.
        if (listener != null)
            listener.finish();        

        if (reader != null) {
            try { reader.close(); } catch (Exception e) { }
        }
    }
    
    /**
     * Copies bytes from the reader to the listener in block sized chunks
     * until the end of the file or cancellation.
     */
    private void forwardFileContents() throws Exception {
        // Reads 10240-byte blocks; bytesSoFar is the running total, so after two full blocks it is
        // 20480.
        final int blocksize = 10240;
        byte[] readBuffer = new byte[blocksize];            
        long bytesSoFar = 0;
        int blockSize = blocksize;
        int bytesRead;        
        
        while(!cancelled) {
            bytesRead = reader.read(readBuffer, 0, blocksize); 
            // A read of zero or fewer bytes ends the file.
            if (bytesRead <= 0) {
                break;
            }
            bytesSoFar += bytesRead;
            // The same buffer is refilled on the next read, so a listener that keeps the bytes has
            // to copy them first.
            listener.handleBlock(1, bytesSoFar, 0, readBuffer, 0, bytesRead);
        }

        // The end is signalled after a cancellation too.
        listener.onTransferEnd(1, null, null);
    }
        
    
}
