package LorbeVel;

/**
 * Dropbox-backed data provider that covers metadata lookup, download, listing and error mapping.
 */
public class DropboxDataProvider implements RequestHandler2
{
    private final DataSession settings;
    private final HttpResponseHandler2 listener;
    private HttpRequestExecutor executor;

    public DropboxDataProvider(DataSession settings, HttpResponseHandler2 listener)
    {
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    public NodeStatus prepare(StorageNode entry) throws ODataException
    {
        // An empty path is the root and is treated as a folder without a request.
        if (StringUtils.isNullOrEmpty(entry.getAbsolutePath()))
        {
            return NodeStatus.directory();
        }

        HttpRequest request = DropboxRequests.buildRequest(settings, false);

        request.setUrl("https://api.dropboxapi.com/2/files/get_metadata");

        JsonBuilder json = new JsonBuilder();
        json.add("/json/path", normalizePath(entry.getAbsolutePath()), LocationType.STRING);
        String reqJson = json.toString();

        ResponseBuffer buffer = new ResponseBuffer();
        HttpClientRequest context = new HttpClientRequest(request, buffer);
        // The JSON metadata request is passed through setHeader here.
        context.setHeader(reqJson);

        try
        {
            context.execute();
        }
        catch (HttpErrorException ex)
        {
            // Dropbox error tags become typed path errors.
            throw translateHttpError(entry.getAbsolutePath(), ex);
        }
        finally
        {
            context.close();
        }

        JsonPathReader reader = PathUtils.createTextParser(buffer.getBuffer().toString());

        // Only an explicit "folder" tag makes a directory; a missing tag counts as a file.
        if (reader.hasProperty("/json/.tag"))
        {
            reader.setText("/json/.tag");

            if ("folder".equals(reader.getTextValue()))
            {
                return NodeStatus.directory();
            }
        }

        return NodeStatus.file();
    }

    @Override
    public void run(StorageNode entry) throws ODataException
    {
        HttpRequest request = DropboxRequests.buildRequest(settings, true);

        // The path goes into a JSON header without escaping, so quotes or backslashes in it would
        // break the JSON.
        request.addHeader("Dropbox-API-Arg", "{\"path\": \"" + normalizePath(entry.getAbsolutePath()) +  "\"}");

        if (listener != null)
        {
            listener.setRequestState(request.buildHttpRequest("GET"));
        }

        // Kept in a field so that close and reset can cancel it or release its resources.
        executor = new HttpRequestExecutor(request);

        executor.setSecondaryListener(listener);

        try
        {
            send(executor, "GET");
        }
        catch (HttpErrorException ex)
        {
            throw translateHttpError(entry.getAbsolutePath(), ex);
        }
    }

    @Override
    public ObjectFilterList query(StorageNode entry) throws ODataException
    {
        return new DropboxFolderLister().listFolder(settings, entry.getAbsolutePath());
    }

    @Override
    public void close()
    {
        // Aborts the listener before cancelling the executor.
        if (listener != null)
        {
            listener.abort();
        }

        if (executor != null)
        {
            executor.cancel();
        }
    }

    @Override
    public void reset()
    {
        if (listener != null)
        {
            listener.finish();
        }

        if (executor != null)
        {
            executor.releaseResources();
        }
    }

    /**
     * Turns a path into one leading slash, no repeated slashes and no trailing slash, e.g. "a//b/"
     * gives "/a/b" and "/" gives "".
     */
    private String normalizePath(String path)
    {
        if (StringUtils.isNullOrEmpty(path))
            return path;

        path = StringUtils.replaceAll(path, "\\/+", "/");

        if (!path.startsWith("/"))
        {
            path = "/" + path;
        }

        if (path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }

    public static void send(HttpRequestExecutor prov, String method) throws ODataException
    {
        try
        {
            prov.sendRequest(method);
        }
        catch (ODataException ex)
        {
            throw translateError(ex);
        }
        finally
        {
            // Resources are released whether the request succeeds or fails.
            prov.releaseResources();
        }
    }

    public static ODataException translateError(ODataException ex) throws ODataException
    {
        String code = ErrorFactory2.getErrorCode(ex);

        String message = StringUtils.extractMessage(ex);
        // Only a 401 that mentions an expired access token is rewrapped as a data source error.
        if ("401".equals(code) && StringUtils.containsPhrase(message, "expired_access_token", true))
        {
            return ErrorFactory2.wrapError(DataSourceException.from(ex).build(), ex);
        }

        return ex;
    }

    public static HttpErrorException translateHttpError(String path, HttpErrorException ex)
    {
        String msg = ex.getMessage();

        // Tags are checked from the most specific to the least; "not_found" comes after the
        // not_folder and not_file checks.
        if (StringUtils.containsToken(msg, "not_folder", false))
        {
            return ErrorFactory3.newNotDirectoryError(path, ex);
        }
        if (StringUtils.containsToken(msg, "not_file", false))
        {
            return ErrorFactory3.newNotFileError(path, ex);
        }
        if (StringUtils.containsToken(msg, "not_found", false))
        {
            return ErrorFactory3.newResourceNotFoundError(path, ex);
        }

        String code = ErrorFactory2.getErrorCode(ex);

        // Permission errors need both a 403 code and the no_permission tag.
        if (StringUtils.containsIgnoreCase(code, "403") && StringUtils.containsToken(msg, "no_permission", false))
        {
            return ErrorFactory3.newPermissionDeniedError(path, ex);
        }

        return ex;
    }
}
