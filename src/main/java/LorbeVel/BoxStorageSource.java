package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Resolves, lists and downloads resources stored in Box, addressing them by their IDs.
 */
public class BoxStorageSource implements RequestHandler2 {

	private final DataSession config;
	private final HttpResponseHandler2 listener;
	private HttpRequestExecutor httpClient;
	
	public BoxStorageSource(DataSession config, HttpResponseHandler2 listener) throws ODataException {
		this.config = config;
		this.listener = listener;
	}
	
	/**
	 * Reports whether the node exists and whether it is a file or a directory.
	 * <p>Nodes without an "Id" attribute are looked up by their path first.</p>
	 *  
	 * @param	node	The target StorageNode information.
	 * @return	The status of the node.
	 * @throws ODataException
	 */
	@Override
	public NodeStatus prepare(StorageNode node) throws ODataException {
		node = normalizeNode(node);
		if (node == null)
			return NodeStatus.notFound();
		if (node.isDirectory())
			return NodeStatus.directory();
		else
			return NodeStatus.file();
	}
	
	@Override
	public void run(StorageNode node) throws ODataException { 
		StorageNode resolved = normalizeNode(node);
		if (resolved == null)
			throw ErrorFactory3.newResourceNotFoundError(node.getAbsolutePath(), null);
		if (!resolved.isFile())
			throw ErrorFactory3.newNotFileError(node.getAbsolutePath(), null);
		
		// Stream the file's content to the listener
		sendRequest("https://api.box.com/2.0/files/" + resolved.getAttribute("Id") + "/content", listener, "GET");
	}

	@Override
	public ObjectFilterList query(StorageNode node) throws ODataException {
		StorageNode resolved = normalizeNode(node);
		if (resolved == null)
			throw ErrorFactory3.newResourceNotFoundError(node.getAbsolutePath(), null);
		if (!resolved.isDirectory())
			throw ErrorFactory3.newNotDirectoryError(resolved.getAbsolutePath(), null);
		// Only this listing passes the resolved path as prefix and includes directories; lookups
		// during path resolution use an empty prefix.
		EntryCollector accumulator = new EntryCollector(resolved.getAbsolutePath(), config, true);
		try {
			listFolderPage(resolved.getAttribute("Id"), null, accumulator, true);
		} 
		// If scopes are insufficient, select exception that best describes resource's access status.
		catch (ODataException ex) {
			// Only a 403 whose message names one of these access codes becomes a permission error;
			// any other failure is rethrown unchanged.
			if (StringUtils.safeEquals(ErrorFactory.getErrorCode(ex), "403") 
					&& StringUtils.containsAny(
							StringUtils.errorMessage(ex), true, 
							new String[]{"access_denied", "access_denied_insufficient_permissions", "insufficient_scope", "access_denied_item_locked"})) {
				throw ErrorFactory3.newPermissionDeniedError(resolved.getAbsolutePath(), ex);
			}
			else {
				throw ex;
			}
		}
		return accumulator.getResults();
	}
	
	@Override
	public void close() {
		// Aborting the listener before cancelling the executor stops any response still being
		// streamed.
		if (listener != null)
			listener.abort();
		if (httpClient != null) 
			httpClient.cancel();
	}
	
	@Override
	public void reset() {
		if (listener != null)
			listener.finish();
		if (httpClient != null)
			httpClient.releaseResources();
	}
	
	/**
	 * Returns the node with its "Id" attribute resolved and a trailing slash on its path.
	 * <p>The root folder always has the ID "0". Nodes without an ID are looked up by path;
	 * nodes that are neither file nor directory are treated as files.</p>
	 *   
	 * @param	node	The target StorageNode information.
	 * @return	The normalized StorageNode, or null if it could not be found.
	 * @throws ODataException
	 */
	private StorageNode normalizeNode(StorageNode node) throws ODataException {
		// A blank path always resolves to the root folder without any request, so the root is
		// never searched by name.
		if (StringUtils.isBlank(node.getAbsolutePath())) {
			// Root folder is a special exception due to an ID defaulting to "0"
			node = new StorageNode(config.getAuthMode(), "", "", false);
			node.setAttribute("Id", "0");
			return node;
		}
		// A missing ID leads to a lookup using the entire path of the resource.
		else if (StringUtils.isBlank(node.getAttribute("Id"))) {
			DataSession.debugLog("Updating StorageNode's extra info by listing resources. " + 
					"BoxStorageSource.ID_EXTRA_INFO is missing. Ensure that you are using " + 
					"StorageNode(Storage storageSourceType, String absolutePath, Hashtable extraInfo) " + 
					"as the StorageNode's constructor.");
			// The found node carries the name-based path from the listing, so the caller's path is
			// restored before the trailing slash is added.
			StorageNode oldNode = node;
			node = searchNode(node);
			if (node != null)
				node.setAbsolutePath(oldNode.getAbsolutePath());
		}
		else if (!node.isDirectory() && !node.isFile()) {
		    node.setType(StorageNode.NodeType.FILE);
		}
		// A null from the lookup passes through here, and callers treat it as not found.
		if (node != null) {
			String absolutePath = node.getAbsolutePath();
			if (!absolutePath.endsWith("/")) {
				absolutePath += "/";
			}
			node.setAbsolutePath(absolutePath);
		}
		return node;
	}
	
	/**
	 * Looks up a node by its path using the Search endpoint, matching each result's path
	 * collection against the segments of the path.
	 * <p>Once a folder of the path has been matched, the search is narrowed to that folder
	 * and restarted at offset 0. If the search fails with a non-retryable error or with
	 * status 429, or finds nothing, the lookup falls back to listing folder contents.</p>
	 * @param 	node	The file information of the resource to select.
	 * @return	The file information of the selected resource. 
	 * @throws ODataException
	 */
	private StorageNode searchNode(StorageNode node) throws ODataException {
		String folderId = null;

		// Split the path into its segments
		String[] segments = StringUtils.split(node.getAbsolutePath(), true, "/");
		ArrayList<NamedPair> params = new ArrayList<NamedPair>();
		
		// Restrict the results to the node's type, when known
		final String fileType = node.isFile() ? "file" : node.isDirectory() ? "folder" : null;
		if (!StringUtils.isBlank(fileType))
			params.add(new NamedPair("type", fileType));
		
		params.add(new NamedPair("fields", "id,name,type,created_at,modified_at,path_collection"));
		params.add(new NamedPair("content_types", "name"));
		// Wrap the name in quotes to search for it as an exact phrase
		params.add(new NamedPair("query", "\"" + node.getName() + "\""));
		params.add(new NamedPair("limit", StringUtils.intToString(200)));
		
		// The offset and ancestor parameters are updated in place while paging
		NamedPair offsetParam = new NamedPair("offset", "0");
		params.add(offsetParam);
		// The ancestor filter is added only once a folder ID is known; its value is then changed
		// in place.
		NamedPair ancestorIdsParam = new NamedPair("ancestor_folder_ids", folderId);
		try {
			ObjectFilterList files;
			do {
				if (!StringUtils.isBlank(folderId) && !params.contains(ancestorIdsParam))
					params.add(ancestorIdsParam);
				EntryCollector boxCollector = new EntryCollector(null, config, false);
				executeRequest("https://api.box.com/2.0/search" + MetadataService.buildQuery(params), "/json/entries", boxCollector, null, "GET");
				files = boxCollector.getResults();
				for (StorageNode file : files) {
					@SuppressWarnings("unchecked")
					ArrayList<PathEntry> entries = (ArrayList<PathEntry>)file.getAttributes().get("PathCollectionEntries");
					// With no known folder, indexOf looks for a null ID and normally returns -1,
					// so comparison starts at segment 0.
					int myParent = entries.indexOf(new PathEntry(folderId));
					
					// Only files with the same parent folder are considered for matching.
					if (StringUtils.isBlank(folderId) || myParent != -1) {
						// Compare the path segments below the known parent, remembering
						// the ID of the deepest matched folder
						for (int i = (myParent != -1) ? myParent + 1 : 0; i < entries.size(); i++) {
							PathEntry entry = entries.get(i);
							// This indexes segments with the path-collection position, which
							// assumes the collection starts at the root folder just as the path
							// does.
							if (!StringUtils.safeEquals(segments[i], entry.name))
								break;
							else if (i == segments.length - 1)
								return file;
							// Each matched intermediate folder narrows the next page's search to
							// that folder.
							folderId = entry.id;
						}
					}
				}
				// Page on within the same ancestor; restart at offset 0 once a deeper folder was matched
				if (StringUtils.safeEquals(ancestorIdsParam.value, folderId))
					offsetParam.value = StringUtils.intToString(StringUtils.parseInt(offsetParam.value) + 200);
				else {
					offsetParam.value =  "0";
					ancestorIdsParam.value = folderId;
				}
			} 
			// A full page means more results may follow
			while (files.size() >= 200);
		}
		// Retryable errors other than 429 are rethrown; the rest fall back to listing folders
		catch (ODataException ex) {
			// Non-retryable errors and rate limiting fall through to the folder walk, which starts
			// from the root folder.
			if (ErrorFactory.isRetryable(ex) && !StringUtils.safeEquals("429", ErrorFactory.getErrorCode(ex)))
				throw ex;
		}
		return findNodeByPath(null, node);
	}
	
	/**
	 * Looks up a node by listing folder contents segment by segment, starting at the given
	 * folder or, if none is given, at the root folder "0".
	 * @param folderId	The ID of the folder to start from.
	 * @param node		The file information of the searched resource.
	 * @return			The file information of the selected resource, or null if not found.
	 * @throws ODataException
	 */
	private StorageNode findNodeByPath(String folderId, StorageNode node) throws ODataException {
		// Segment indexing below restarts at 0 even when folderId came from the search, so
		// segments[i] is compared against that folder's children.
		folderId = StringUtils.defaultIfBlank(folderId, "0");
		String[] segments = StringUtils.split(node.getAbsolutePath(), true, "/");
		for (int i = 0; ; i++) {
			String marker = null;
			StorageNode file = null;
			do {
				EntryCollector parser = new EntryCollector(null, config, false);
				marker = listFolderPage(folderId, marker, parser, false);
				
				// Select the target resource from the contents of this page
				for (StorageNode child : parser.getResults()) {
					// Only the first child whose name matches is taken, so duplicate names resolve
					// to whichever the listing returns first.
					if (StringUtils.safeEquals(segments[i], child.getName())) {
						folderId = child.getAttribute("Id");
						file = child;
						break;
					}
				}
			}
			// Page through the folder until the segment is found
			while (!StringUtils.isBlank(marker) && file == null);
			// Descend into the matched folder while segments remain
			if (i + 1 >= segments.length || file == null)
				return file;
		}
	}
	
	/**
	 * Lists the items of the folder with the specified ID.
	 * @param folderId					The ID of the folder being queried.
	 * @param marker					The marker of the page to start at.
	 * @param parser					Receives the listed entries.
	 * @param forwardContinuations		True to follow all pages; otherwise only one page is listed.
	 * @return 							The marker for the next page of results.
	 * @throws ODataException
	 */
	private String listFolderPage(String folderId, String marker, ParameterValidator parser, boolean forwardContinuations) throws ODataException {
		do {
			ArrayList<NamedPair> params = new ArrayList<NamedPair>();
			params.add(new NamedPair("usemarker", "true"));
			params.add(new NamedPair("fields", "id,name,type,created_at,modified_at"));
			// Request up to 1000 entries per page
			params.add(new NamedPair("limit", "1000"));
			
			// Continue from the previous page's marker
			if (!StringUtils.isBlank(marker))
				params.add(new NamedPair("marker", marker));
			
			// The marker returned by this call decides whether another page is fetched when
			// forwardContinuations is true.
			marker = executeRequest("https://api.box.com/2.0/folders/" + folderId + "/items" + MetadataService.buildQuery(params), "/json/entries", parser, null, "GET");
		} while (forwardContinuations && !StringUtils.isBlank(marker));
		return marker;
	}
	
	/**
	 * Sends an authorized request whose response goes to the given listener.
	 * @param url			The request's target URL.
	 * @param listener		The response handler.
	 * @param method		The HTTP method with which the request is sent.
	 * @return				Always null.
	 * @throws ODataException
	 */
	private String sendRequest(String url, HttpResponseHandler2 listener, String method) throws ODataException {
		return executeRequest(url, null, null, listener, method);	
	}

	/**
	 * Sends an authorized request. If a validator is given, the JSON response is parsed
	 * into it and the marker of the next page is returned.
	 */
	private String executeRequest(String url, String nextMarker, ParameterValidator validator, HttpResponseHandler2 listener, String method) throws ODataException {
		HttpRequest client = new HttpRequest(config.getProperties(), config.getPool());
		client.setUrl(url);
		client.setAuthorization("Bearer " + config.getProperty("token"));
		client.setAccept("application/json");
		// Configure paths for error-detection process
		Hashtable<String, String[]> errorPaths = new Hashtable<String, String[]>();
		errorPaths.put("errorcodepath", new String[]{"/json/code"});
		errorPaths.put("errormessagepath", new String[]{"/json/message"});
		client.setErrorPaths(errorPaths);
		// Stored in a field so close and reset can cancel or release the request currently in
		// flight.
		httpClient = new HttpRequestExecutor(client);
		if (listener != null) {
			// The request state is always built as GET, whatever method is passed.
			listener.setRequestState((client.buildHttpRequest("GET")));
		}
		try {
			if (listener != null) {
				httpClient.setResponseHandler(listener);
			}
			if (validator != null) {
				FrameDispatcher dataFetcher = new FrameDispatcher();
				// With a validator the body is always fetched with GET and the method argument is
				// not used.
				String markup = dataFetcher.sendRequest(httpClient, "GET");
				JsonStreamReader reader = new JsonStreamReader(config.getSettings());
				// The next page's marker is read from /json/next_marker
				reader.setWildcardPath("/json/next_marker");
				reader.setPagingEnabled(false);
				// Parsing starts at the path given as nextMarker, which callers pass as
				// "/json/entries".
				reader.parseFromRoot(nextMarker);
				reader.setListener(validator);
				reader.parseMarkup(markup);
				return reader.getLastPage();
			}
			else {
				httpClient.sendRequest(method);
			}
		}
		finally {
			 httpClient.releaseResources();
		}
		return null;
	}
	
	/**
	 * Collects Box files and folders from a JSON listing into storage nodes.
	 */
	static class EntryCollector implements ParameterValidator {

		private final String folderPrefix;
		private final ObjectFilterList results;
		private final StorageProvider sourceType;

		public EntryCollector(String folderPrefix, DataSession config, boolean returnDirectories) throws ODataException {
			this.folderPrefix = StringUtils.defaultIfBlank(folderPrefix, "");
			this.results = RemotePaths.selectFileFilter(config, returnDirectories);
			this.sourceType = config.getAuthMode();
		}

		public ObjectFilterList getResults() {
			return results;
		}

		/**
		 * Creates a node from the entry's type, ID, name, dates and, if present,
		 * its path collection.
		 */
		@Override
		public void onCommand(ConfigSession session) throws ODataException {
			Parameters params = session.getSettings();

	        String type = params.get("type");
	        if (StringUtils.safeEquals(type, "file") || StringUtils.safeEquals(type, "folder")) {
	            String id = params.get("id");
	            String name = params.get("name");
	            String path = folderPrefix + name;
	            // Do not parse a null time-stamp
	            long modifiedAt = -1;
	            if (!StringUtils.isBlank(params.get("modified_at")))
	            	modifiedAt = DateTimeValue.parse(params.get("modified_at")).toMillis();
	            long createdAt = -1;
	            if (!StringUtils.isBlank(params.get("created_at")))
	            	createdAt = DateTimeValue.parse(params.get("created_at")).toMillis();
	            // The path collection lists the folders above the entry
		         String collectionCount = params.get("path_collection.total_count");
		         ArrayList<PathEntry> entries =  null;
		         if (!StringUtils.isBlank(collectionCount)) {
		        	String collectionPath = "path_collection.entries.";
		        	int collectionSize = StringUtils.parseInt(collectionCount);
		        	entries = new ArrayList<PathEntry>();
		            // The loop starts at 1, so path-collection entry 0 is skipped; for total_count
		            // 3, entries 1 and 2 are added, then the item itself.
		            for (int i = 1; i < collectionSize; i++) {
		            	entries.add(new PathEntry(
		            			params.getAt(collectionPath + "id", i), 
		            			params.getAt(collectionPath + "name", i)));
		            }
		        	// Append the entry itself
		            entries.add(new PathEntry(id, name));
		         }
				// A "folder" entry becomes a non-file node; other types were filtered out above.
				StorageNode node = new StorageNode(sourceType, path, name, StringUtils.safeEquals(type, "file"), modifiedAt, createdAt);
				node.setAttribute("Id", id);
				if (entries != null)
					node.getAttributes().put("PathCollectionEntries", entries);
				results.addIfMatched(node);
	        }
		}
	}
    
	/**
	 * An entry of a path collection; entries are equal when their IDs are equal.
	 */
	static class PathEntry {

		/**
		 * Only id takes part in equality, so an ID-only entry can be used as an indexOf probe.
		 */
		public final String id;
		public String name;
		
		public PathEntry(String id) {
			this.id = id;
		}
		
		public PathEntry(String id, String name) {
			this.id = id;
			this.name = name;
		}
		
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof PathEntry))
				return false;
			PathEntry that = (PathEntry)other;
			return StringUtils.safeEquals(this.id, that.id);
		}
	}


}
