package LorbeVel;

import java.util.ArrayList;

/**
 * Lists a folder page by page. onCommand receives each JSON entry and the paging cursor.
 */
class DropboxFolderLister implements ParameterValidator {

	private ObjectFilterList service;
	private String cursor = null;
	private boolean hasMore = false;
	private StorageProvider context;
	
	public ObjectFilterList listFolder(DataSession session, String folder) throws ODataException {
		context = session.getAuthMode();
		service = RemotePaths.readFileFilter(session);

        boolean traverse = StringUtils.parseBoolean(session.getProperty("IncludeSubdirectories"), false);
        // A depth of 0 turns recursion off; -1 (the default) leaves it unlimited.
        int maxDepth = StringUtils.parseInt(session.getProperty("DirectoryRetrievalDepth"), -1); 
        
        if ((maxDepth == 0))
        	traverse = false;
        
		folder = normalizePath(folder);

        HttpRequest request = DropboxRequests.buildRequest(session, false);
        
		// The first request sends the path; later ones send the cursor to /continue until has_more
		// is false.
		do {
            String url = "https://api.dropboxapi.com/2/files/list_folder";

            JsonBuilder bodyBuilder = new JsonBuilder();
			if (cursor != null) {
				url = url + "/continue";
				bodyBuilder.add("/json/cursor", cursor, LocationType.STRING);
			} else {
				bodyBuilder.add("/json/path", folder, LocationType.STRING);
				bodyBuilder.add("/json/recursive", StringUtils.toStringValue(traverse), LocationType.BOOLEAN);
			}

			request.setUrl(url);
			
            JsonStreamReader reader = new JsonStreamReader(session.getSettings());
            reader.setListener(this);

            ArrayList paths = new ArrayList();
            paths.add("/json/");
            paths.add("/json/entries/");
            reader.initPaths(paths);
            
            HttpClientRequest req = new HttpClientRequest(request, reader);
            req.setHeader(bodyBuilder.toString());

            try {
                req.send();                        
            } catch (HttpErrorException e) {
                throw DropboxDataProvider.translateHttpError(folder, e);
            } finally {
	        	req.close();
	        }
		} while (hasMore && (cursor != null));

        return service;
	}
	
	@Override
    public void onCommand(ConfigSession ctx) throws ODataException {
		Parameters params = ctx.getSettings();
		
		// cursor and has_more are overwritten by each parsed object, so the loop uses the last
		// values seen.
		cursor = params.getValue("cursor");
		hasMore = StringUtils.parseBoolean(params.getValue("has_more"), false);
		
		if (params.getValue(".tag") != null) {
			boolean isFolder = params.getValue(".tag").equals("folder");
			// A missing modification time is stored as -1.
			long lastModified = StringUtils.isEmpty(params.getValue("server_modified")) ? -1 : DateTimeValue.parse(params.getValue("server_modified")).toEpoch();
			
			service.add( new StorageNode(context, trimLeadingSlash(params.getValue("path_lower")), params.getValue("name"), !isFolder, lastModified ) );
		}

    }
	
	/**
	 * Ensures a leading slash and drops a trailing one, e.g. "a/b/" becomes "/a/b". Null or empty
	 * becomes "".
	 */
	private static String normalizePath(String path) {
        if (!StringUtils.isEmpty(path)) {
            if (path.charAt(0) != '/') {
                path = '/' + path;
            }

            if (path.charAt(path.length() - 1) == '/') {
                path = path.substring(0, path.length() - 1);
            }
        }

        return StringUtils.orDefault(path, "");
    }

    private static String trimLeadingSlash(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        return path;
    }
	
}
