package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * GoogleDriveResources allows for sending Google REST API requests and manages
 * Google Resources.
 */
class GoogleDriveResources {

	private final ConfigSession jsonFactory;

	private final Parameters credential2;

	private final DataSession context;
	private HttpClientRequest currentRequest;

	private FolderType folderType = FolderType.UNKNOWN;

	private String folderId;
	private String driveId2;

	/**
	 * Initializes the <code>GoogleDriveResources</code> with the passed context.
	 *
	 * @param context
	 *            the context providing the credential and the connection used
	 *            for the Google Drive REST API. A folder ID may be set through
	 *            its "FolderId" property.
	 */

	public GoogleDriveResources(DataSession context) {
		this.jsonFactory = context.getSettings();
		this.credential2 = context.getProperties();
		this.context = context;
	}

	/**
	 * Resolves folderId, driveId2 and folderType once per instance; once folderId is set later
	 * calls return at once. Without a "FolderId" property the type stays UNKNOWN and folderId is
	 * the id of the My Drive root.
	 */
	private void resolveFolderType() throws ODataException {
		if (folderId != null)
			return;

		// The root id is fetched before the property is read, so the "root"/"my-drive" aliases and
		// an empty property both leave folderId holding the real root id and not the alias text.
		Parameters rootInfo = fetchFileInfo("root", "id");
		folderId = rootInfo.getValue("id");

		String folderIdVal = context.getProperty("FolderId");

		if (!StringUtils.isNullOrEmpty(folderIdVal)) {
			boolean ownedByUser;
			// Matching is case-insensitive against both spellings, so "My-Drive" is treated like
			// "root".
			if (StringUtils.equalsText(new String[] { "root", "my-drive" }, folderIdVal, false)) {// My Drive
				ownedByUser = true;
			} else if (StringUtils.equalsText(new String[] { "SharedWithMe", "shared-with-me" }, folderIdVal, false)) {// Shared with me
				folderId = "SharedWithMe";
				ownedByUser = false;
			} else {
				folderId = folderIdVal;
				// An explicit folder id costs one more request to learn its owner and shared
				// drive; a missing "ownedByMe" counts as owned.
				Parameters fileInfo = fetchFileInfo(folderIdVal, "ownedByMe,driveId");
				driveId2 = fileInfo.getValue("driveId");
				ownedByUser = StringUtils.toBoolean(fileInfo.getValue("ownedByMe"), true);
			}

			// A drive id takes precedence over ownership, so a folder inside a shared drive is
			// SHARED_DRIVE even if the user does not own it.
			if (!StringUtils.isNullOrEmpty(driveId2)) {// Shared Drive
				folderType = FolderType.SHARED_DRIVE;
			} else {
				if (ownedByUser) {
					folderType = FolderType.USER;
				} else {// ownedByMe = false. Its a file shared with current user.
					// Only the "SharedWithMe" alias may be a folder the user does not own; any
					// other foreign folder id is rejected here.
					if (folderId.equals("SharedWithMe")) {
						folderType = FolderType.SHARED_WITH_ME;
					} else {
						throw ErrorFactory3.create("{0} cannot be used with 'Shared with me' folders.", //$NON-NLS-1$
								"FolderId");//$NON-NLS-1$
					}
				}
			}
		} else {
			folderType = FolderType.UNKNOWN;
		}
	}

	/**
	 * Downloads the content of the file with the given id.
	 *
	 * @param sourcePathlocationInFs
	 *            the path of the file, used in the error message.
	 * @param contentUrl
	 *            the Google Drive id of the file
	 * @param creator
	 *            the target receiving the data of the file.
	 * @param connection
	 *            the connection to be used to fetch the data
	 * @throws ODataException
	 *             if there is an error with the API request
	 */
	protected void downloadFile(String sourcePathlocationInFs, String contentUrl, HttpResponseHandler2 creator,
			Connection2 connection) throws ODataException {
		// An empty id means the file was never resolved, so the path is used to report it as not
		// found.
		if (StringUtils.isNullOrEmpty(contentUrl)) {
			throw ErrorFactory3.create("The file {0} could not be found.", //$NON-NLS-1$
					sourcePathlocationInFs);
		}
		// alt=media returns the file content rather than its metadata; supportsAllDrives lets
		// files in shared drives be reached.
		String url = "/files/" + contentUrl + "?alt=media&supportsAllDrives=true";
		HttpRequest request = GoogleDriveDataProvider.buildRequest(connection, url, credential2);
		request.setMethod("GET");

		// Stored in currentRequest so fetchResources() can abort and endRequest() can close the
		// running download.
		currentRequest = new HttpClientRequest(request, creator);

		// The target may be null; the request state is only passed to a real target.
		if (creator != null)
			creator.setRequestState(request.buildHttpRequest("GET")); //$NON-NLS-1$

		currentRequest.execute();
	}

	/**
	 * A file or folder in the tree being built. parentIds holds Drive parent ids, and times are
	 * epoch milliseconds, with -1 when unknown.
	 */
	class Node {
		private final String nodeId;
		private final String nodeName;
		private String[] parentIds;
		private long modifiedTime = -1;
		private long createdTime = -1;
		private List<Node> children = new ArrayList<Node>();
		private final boolean file;

		public Node(String id, String name, long modifiedTime) {
			nodeId = id;
			nodeName = name;
			file = false;
			parentIds = null;
			this.modifiedTime = modifiedTime;
		}

		public Node(String id, String name, String[] parentIds) {
			nodeId = id;
			nodeName = name;
			file = false;
			this.parentIds = parentIds;
		}

		public Node(String id, String name, boolean file, String[] parentIds, long modifiedTime, long createdTime) {
			nodeId = id;
			nodeName = name;
			this.file = file;
			this.parentIds = parentIds;
			this.modifiedTime = modifiedTime;
			this.createdTime = createdTime;
		}

		public void addChild(Node child) {
			children.add(child);
		}

		public void addChildren(ArrayList<Node> nodes) {
			children.addAll(nodes);
		}

		public List<Node> getChildren() {
			return children;
		}

		public void clearChildren() {
			// A new list replaces the old one, so a list obtained earlier from getChildren() keeps
			// the removed children.
			children = new ArrayList<Node>();
		}

		public String[] getParentIds() {
			return parentIds;
		}

		public void setParentIds(String[] parentIds) {
			this.parentIds = parentIds;
		}

		public String getId() {
			return nodeId;
		}

		public String getName() {
			return nodeName;
		}

		public boolean isFile() {
			return file;
		}

		public long getModifiedTime() {
			return modifiedTime;
		}

		public long getCreatedTime() {
			return createdTime;
		}
	}

	/**
	 * Tree of Drive resources rooted at a folder id; nodes are linked to parents by matching ids
	 * in their parentIds arrays.
	 */
	class NodeTree {
		private final Node root;

		public NodeTree(Node root) {
			this.root = root;
		}

		public NodeTree(String rootId, ArrayList<Node> nodes) {
			// The GoogleDrive's root folder does not have a name. use name as "root" to denote it in the path.
			root = new Node(rootId, "root", -1);

			if (nodes != null)
				root.addChildren(nodes);
		}

		/**
		 * Breadth-first walk: each node in the queue picks up every fetched node naming it as
		 * parent, and those nodes are queued in turn, so folders nested several levels deep are
		 * reached even if listed before their parents. A node with more than one parent in the
		 * tree is attached below each of them.
		 */
		public void attachNodes(ArrayList<Node> nodes) {
			Node current;
			Vector queue = new Vector();
			queue.add(root);
			queue.addAll(root.getChildren());
			while (queue.size() > 0) {
				current = (Node) queue.remove(0);
				for (Node node : nodes) {
					if (StringUtils.contains(node.getParentIds(), current.getId())) {
						queue.add(node);
						attachNode(root, node.getId(), node.getName(), node.isFile(), node.getModifiedTime(),
								node.getCreatedTime(), node.getParentIds());
					}
				}
			}
		}

		/**
		 * One pass only: each node is attached under the existing tree nodes it names as parent,
		 * and nodes whose parents are not in the tree are dropped.
		 */
		public void addNodes(ArrayList<Node> nodes) {
			for (Node node : nodes) {
				attachNode(root, node.getId(), node.getName(), node.isFile(), node.getModifiedTime(),
						node.getCreatedTime(), node.getParentIds());
			}
		}

		/**
		 * Searches the whole subtree below parent, so a node is added under every matching node at
		 * any depth, and the recursion also visits the node it just added.
		 */
		private void attachNode(Node parent, String nodeId, String nodeName, boolean file, long modifiedTime,
				long createdTime, String[] parentId) {

			if (StringUtils.contains(parentId, parent.getId()))
				parent.addChild(new Node(nodeId, nodeName, file, parentId, modifiedTime, createdTime));
			for (Node child : parent.getChildren())
				attachNode(child, nodeId, nodeName, file, modifiedTime, createdTime, parentId);
		}

		/**
		 * Returns node ids, not names, in depth-first order starting with the root; with maxDepth
		 * 0 only the root id is returned.
		 */
		public ArrayList<String> collectPaths(int maxDepth) {
			ArrayList<String> paths = new ArrayList<String>();
			collectPath(root, paths, 0, maxDepth);
			return paths;
		}

		// a maxDepth of -1 means no depth limit
		private void collectPath(Node node, ArrayList<String> paths, int depth, int maxDepth) {
			// Depth counts from 0 at the start node, so maxDepth 1 keeps the start node and its
			// direct children.
			boolean shouldAdd = (maxDepth == -1 || depth <= maxDepth) ? true : false;
			if (!shouldAdd)
				return;
			paths.add(node.getId());
			for (Node child : node.getChildren())
				collectPath(child, paths, depth + 1, maxDepth);
		}

		public boolean containsName(String name) {
			return containsNode(root, name);
		}

		private boolean containsNode(Node node, String name) {
			// Compares ids, not names; "SharedWithMe" works because that node uses the same text
			// for both.
			boolean found = node.getId().equals(name);
			for (Node child : node.getChildren())
				found |= containsNode(child, name);
			return found;
		}

		/**
		 * Returns null if the path does not fully match; otherwise the matched node becomes the
		 * root of the result, and children deeper than currentDepth are cut from it.
		 */
		public NodeTree findSubtree(String subtreePath, int currentDepth) {
			NodeTree subTree = findNodeByPath(subtreePath);
			if (subTree != null)
				clearBelowDepth(subTree.root, 0, currentDepth);
			return subTree;
		}

		/**
		 * Follows one path segment per level, matching names case-insensitively and taking the
		 * first match at each level. An empty path returns the whole tree. If a segment is not
		 * found the queue empties and null is returned.
		 */
		private NodeTree findNodeByPath(String path) {
			NodeTree subTree = null;
			String[] details = StringUtils.split(path, "/");
			Node current;
			int i = 0;
			Vector queue = new Vector();
			queue.add(root); // find children of root
			while (queue.size() > 0) {
				current = (Node) queue.remove(0);

				// i reaches details.length once every segment has matched, so the current node is
				// the target folder.
				if (i == details.length || StringUtils.isNullOrEmpty(path)) {
					subTree = new NodeTree(current);
					break;
				}
				for (Node node : current.getChildren()) {
					if (StringUtils.textEquals(node.getName(), details[i])) {
						queue.add(node);
						i++;// next queries will find for child nodes of this path
						break;
					}
				}
			}
			return subTree;
		}

		private void clearBelowDepth(Node current, int treeDepth, int maxDepth) {
			// maxDepth -1 keeps everything. With maxDepth 0 the root keeps its children, but each
			// child's children are cleared.
			boolean shouldDelete = (maxDepth != -1 && treeDepth > maxDepth) ? true : false;
			if (shouldDelete) {
				current.clearChildren();
			} else {
				for (Node child : current.getChildren()) {
					clearBelowDepth(child, treeDepth + 1, maxDepth);
				}
			}
		}

		/**
		 * Paths are built from names under topLevelPath, so two children with the same name give
		 * the same path. The Drive id and the comma-joined parent ids are stored so the node can
		 * be found again without another listing.
		 */
		public void toStorageNodes(Node current, String topLevelPath, ArrayList<StorageNode> out) {
			for (Node child : current.getChildren()) {
				String path = !StringUtils.isNullOrEmpty(topLevelPath) ? (topLevelPath + "/" + child.getName())
						: child.getName();
				StorageNode storageNode = new StorageNode(GoogleDriveStorage.INSTANCE, path, child.getName(), child.isFile(),
						child.getModifiedTime(), child.getCreatedTime());
				storageNode.setExtraInfo("GoogleDriveInternalId", child.getId());
				storageNode.setExtraInfo("Parents", StringUtils.join(",", child.getParentIds()));
				out.add(storageNode);
				if (!child.isFile())
					toStorageNodes(child, path, out);
			}
		}

		public Node getRoot() {
			return root;
		}

	}

	/**
	 * Runs one or more Drive files.list queries on a task pool and collects every returned entry
	 * as a Node. Parent ids are batched so each query stays within a bounded number of "in
	 * parents" terms.
	 */
	class ResourceFetcher implements HttpResponseHandler2.RequestLifecycle {
		private final SchemaAccess connection;
		private final Parameters credential;
		private final ArrayList<Node> results = new ArrayList<Node>();
		private AtomicInteger completed = new AtomicInteger(0);
		private Exception error = null;
		private final ArrayList<String> parentIds;
		private final boolean sharedWithMeOnly;
		private final boolean allDrives;
		private final String driveId;

		public ResourceFetcher(SchemaAccess connection, Parameters credential, ArrayList<String> parentIds,
				boolean sharedWithMeOnly, boolean allDrives, String driveId) {
			this.connection = connection;
			this.credential = credential;
			this.parentIds = parentIds;
			this.sharedWithMeOnly = sharedWithMeOnly;
			this.allDrives = allDrives;
			this.driveId = driveId;
		}

		public ArrayList<Node> fetchResources() throws ODataException {
			ArrayList<String> q = new ArrayList<String>();
			if (parentIds != null && parentIds.size() > 0) {
				// For example, 120 parent ids give three queries, covering 50, 50 and 20 parents.
				final int filterCount = 50;// parents per query
				for (int k = 0; k < parentIds.size(); k += filterCount) {
					StringBuilder filter = new StringBuilder();
					for (int i = k; i < k + filterCount && i < parentIds.size(); i++) {
						// "SharedWithMe" is not a real Drive id, so it is left out of the filter;
						// a batch containing only it yields no query.
						if (StringUtils.textEquals(parentIds.get(i), "SharedWithMe"))
							continue;
						if (filter.length() > 0) {
							filter.append(" or ");
						}
						filter.append("'").append(parentIds.get(i)).append("' in parents");
					}
					// Children of known folders are listed with folders excluded, since folders
					// were already fetched by the first, unfiltered query.
					if (filter.length() > 0)
						q.add("trashed=false AND mimeType!='application/vnd.google-apps.folder' AND " + "(" + filter
								+ ")");
				}
			} else { // add common query requests for root
				if (sharedWithMeOnly)
					q.add("trashed=false AND mimeType!='application/vnd.google-apps.folder' AND sharedWithMe=true");
				else // only folders are listed here
					q.add("trashed=false AND mimeType='application/vnd.google-apps.folder'");
			}

			// The pool size comes from the credential's "MaxThreads" value and defaults to 5.
			ThreadPool executor = new ThreadPool(this, StringUtils.toInt(credential.getValue("MaxThreads"), 5));
			try {
				int totalRequests = q.size();
				String corpora;
				// allDrives with no drive id searches every drive the user can see; with a drive
				// id the search is limited to that drive. Otherwise only the user's own corpus is
				// searched.
				if (allDrives) {
					if (StringUtils.isNullOrEmpty(driveId))
						corpora = "allDrives";
					else
						corpora = "drive";
				} else {
					corpora = "user";
				}
				for (int j = 0; j < q.size(); j++) {
					executor.submit(new FileListTask(connection, j, q.get(j), credential, results, corpora, driveId));
				}

				// Polls every 20 ms until every task has reported finish or error. If no query was
				// built the loop runs once and returns an empty list.
				do {
					StringUtils.waitOn(new Object(), 20);
				} while (completed.get() < totalRequests);
				// Only the last reported error is kept and rethrown; any other task errors are
				// lost.
				if (error != null) {
					throw ExceptionWrapper.wrap(error);
				}
			} finally {
				executor.shutdown();
			}
			return results;
		}

		@Override
		public void onStart(Tag tag) {
		}

		@Override
		public void onFinish(Tag tag) {
		}

		@Override
		public void onCancel(Tag tag) {
		}

		@Override
		public void onTaskStart(Tag tag, Task task) {
		}

		@Override
		public void onTaskFinish(Tag tag, Task task) {
			completed.incrementAndGet();
		}

		@Override
		public void onTaskError(Tag tag, Task task, Exception exp) {
			completed.incrementAndGet();
			error = exp;
		}

		@Override
		public void onMessage(String message) {
		}

		class FileListTask implements Task, ItemHandler {
			private final int index;
			private final String query;
			private final Parameters requestFactory;
			private final ArrayList<Node> results;
			private final String corpora;
			private final String driveId;
			private final SchemaAccess connection;

			public FileListTask(SchemaAccess connection, int index, String query, Parameters credential,
					ArrayList<Node> results, String corpora, String driveId) throws ODataException {

				this.connection = connection;
				this.index = index;
				this.query = query;
				this.results = results;
				this.corpora = corpora;
				this.driveId = driveId;
				requestFactory = ConfigFactory.createEmpty();
				// The credential values are copied into a private item, so each task builds its
				// request from its own copy.
				StringUtils.copyParameters(credential, requestFactory, false);
			}

			@Override
			public void run(Tag tag) throws Exception {
				ArrayList<NamedPair> args = new ArrayList<NamedPair>();
				args.add(new NamedPair("supportsAllDrives", "true"));
				args.add(new NamedPair("corpora", corpora));
				args.add(new NamedPair("fields", "files(id,name,parents,shared,modifiedTime,createdTime,mimeType),nextPageToken"));
				// 1000 is the page size asked of the API; later pages are fetched with the token
				// returned by the previous page.
				args.add(new NamedPair("pageSize", "1000"));
				args.add(new NamedPair("includeItemsFromAllDrives", "true"));
				args.add(new NamedPair("q", query));
				if(!StringUtils.isNullOrEmpty(driveId))
					args.add(new NamedPair("driveId", driveId));
				final String url = "/files" + MetadataService.buildQuery(args);
				HttpRequest request = GoogleDriveDataProvider.buildRequest(connection, url, requestFactory);
				request.setMethod("GET");

				// The token is appended to the absolute URL because setUrl is given a full URL;
				// the first request uses the relative url passed to createRequest.
				final String fullUrl = "https://www.googleapis.com/drive/v3" + url;
				String pageToken = null;
				do {
					if (pageToken != null)
						request.setUrl(fullUrl + "&pageToken=" + StringUtils.urlEncode(pageToken));
					ConfigSession json = new StatementFactory().createContext();
					JsonStreamMapper mapper = new JsonStreamMapper(json);

					mapper.setItemPath("/json/files");
					mapper.setNextPageTokenPath("/json/nextPageToken");
					// Items are not collected by the mapper; each one is handed to handleItem as
					// it is parsed.
					mapper.setCollectItems(false);

					mapper.setItemHandler(this);
					HttpClientRequest helper = new HttpClientRequest(request, mapper);
					helper.execute();
					pageToken = mapper.getNextPageToken();
					mapper.reset();
				} while (!StringUtils.isNullOrEmpty(pageToken));
			}

			// called for each file entry of a listing page
			@Override
			public void handleItem(ConfigSession node) throws ODataException {
				Parameters item = node.getItem();
				long modifiedTime = -1;
				if (!StringUtils.isNullOrEmpty(item.getValue("modifiedTime")))
					modifiedTime = DateTimeValue.parse(item.getValue("modifiedTime")).toMillis();
				long createdTime = -1;
				if (!StringUtils.isNullOrEmpty(item.getValue("createdTime")))
					createdTime = DateTimeValue.parse(item.getValue("createdTime")).toMillis();
				Node file = new Node(item.getValue("id"), item.getValue("name"), !StringUtils.textEquals(item.getValue("mimeType"),
						"application/vnd.google-apps.folder"), null, modifiedTime, createdTime);
				boolean shared = StringUtils.parseBoolean(item.getValue("shared"), false);
				int parentCount = item.getCount("parents");
				// An entry with no parents that is shared is placed under the SharedWithMe node.
				// One with no parents that is not shared gets an empty array and is never attached
				// to the tree.
				String[] parentIds = new String[0];
				if (parentCount == 0 && shared)
					parentIds = new String[] { "SharedWithMe" };
				else if (parentCount > 0) {
					parentIds = new String[parentCount];
					for (int i = 0; i < parentCount; i++) {
						parentIds[i] = item.getValueAt("parents", i);
					}
				}
				file.setParentIds(parentIds);
				synchronized (results) {
					results.add(file);
				}
			}

			@Override
			public String getName() {
				return "GetGoogleDriveResources-" + index; //$NON-NLS-1$
			}

		}

	}

	/**
	 * Queries the given fields of the file with the given id.
	 *
	 * @param remoteFilePath
	 *            the id of the file on the Google server
	 * @param fields
	 *            the fields to be returned.
	 * @return the metadata of the file
	 * @throws ODataException
	 *             if the API request fails
	 */
	protected Parameters fetchFileInfo(String remoteFilePath, String fields) throws ODataException {
		String url = "/files/" + remoteFilePath + "?fields=" + fields + "&supportsAllDrives=true";
		// Only the first item is returned; if the response holds none, get(0) throws.
		return fetchAllPages(url, "/json").get(0);
	}

	/**
	 * Lists the resources below serverBrowsePath. rootOnlyDepth limits how deep the tree is kept
	 * and listed: 0 means direct children only, -1 means no limit.
	 */
	protected ObjectFilterList listChildren(String serverBrowsePath, int rootOnlyDepth, boolean getExtraInfo2) throws ODataException {
		ObjectFilterList nodes = RemotePaths.selectFileFilter(context, getExtraInfo2);

		resolveFolderType();

		serverBrowsePath = trimPath(serverBrowsePath);
		boolean filterTrashed = false;
		ArrayList<Node> sharedDrives = null;
		// Inside a shared drive or the user's drive only that corpus is searched. In the UNKNOWN
		// case shared drives and a SharedWithMe node become top-level children of the root.
		if (folderType == FolderType.SHARED_DRIVE) {
			filterTrashed = true;
		} else if (folderType == FolderType.USER || folderType == FolderType.SHARED_WITH_ME) {
			filterTrashed = false;
		} else {
			boolean includeAllDrives = StringUtils.parseBoolean(context.getProperty("IncludeItemsFromAllDrives"), false);
			filterTrashed = includeAllDrives;
			if (includeAllDrives)// if true, we should list contents of all shared drives current user is a member of.
				sharedDrives = listSharedDrives(folderId);
			else
				sharedDrives = new ArrayList<Node>();

			// The first path segment is matched against the shared drive names.
			this.driveId2 = resolveDriveId(serverBrowsePath, sharedDrives);

			// create an extra node from "shared with me"
			Node sharedWithMeNode = new Node("SharedWithMe", "SharedWithMe", new String[] { folderId });
			sharedDrives.add(sharedWithMeNode);

			// a sub path outside of any shared drive is listed from the user's own corpus
			if (driveId2 == null && !StringUtils.isNullOrEmpty(serverBrowsePath))
				filterTrashed = false;

		}

		NodeTree fetchedTree = new NodeTree(folderId, sharedDrives);
		ArrayList<Node> nodeCollection;

		if (folderType != FolderType.SHARED_WITH_ME) {
			/*
			 * Steps to list resources in Google Drive:
			 *
			 * Since unique Ids and parent Ids are known, a tree should be
			 * assembled and resources at required path should be shown.
			 *
			 * 1. Fetch all folders.
			 * 2. Assemble the tree.
			 * 3. Find the sub-tree containing the root with the given path.
			 * 4. Add the children of the directory nodes present in the
			 *    tree.
			 */

			nodeCollection = new ResourceFetcher(context.getConnection(), credential2, null, false, filterTrashed, driveId2)
					.fetchResources();
			fetchedTree.attachNodes(nodeCollection);// attaches nodes with available parents
			fetchedTree = fetchedTree.findSubtree(serverBrowsePath, rootOnlyDepth); // trims the tree based on given starting path
			// The requested path matched no folder, so the list stays empty.
			if (fetchedTree == null) {
				return nodes;
			}

			ArrayList<String> startNodes = fetchedTree.collectPaths(rootOnlyDepth);
			ArrayList<Node> directChildren = new ResourceFetcher(context.getConnection(), credential2, startNodes, false,
					filterTrashed, driveId2).fetchResources();
			fetchedTree.addNodes(directChildren);// add the direct children of all directories
		}

		// Shared files are fetched only when browsing in Shared with me, at SharedWithMe itself,
		// or when a deeper listing contains the SharedWithMe node.
		boolean addSharedWithMe = folderType == FolderType.SHARED_WITH_ME
				|| StringUtils.textEquals("SharedWithMe", fetchedTree.getRoot().getId())
				|| rootOnlyDepth != 0 && fetchedTree.containsName("SharedWithMe");
		if (addSharedWithMe) {// sharedWithMe
			nodeCollection = new ResourceFetcher(context.getConnection(), credential2, null, true, false, null)
					.fetchResources();// fetches files shared with the current user
			fetchedTree.addNodes(nodeCollection);// add the files
		}

		fetchedTree.toStorageNodes(fetchedTree.getRoot(), serverBrowsePath, nodes);// convert nodes to series of StorageNodes

		return nodes;
	}

	/**
	 * Lists the shared drives the user can access, paging 100 at a time, as nodes whose parent is
	 * folderId2.
	 */
	private ArrayList<Node> listSharedDrives(String folderId2) throws ODataException {
		String url = "/drives?pageSize=100";
		ArrayList<Parameters> items = fetchAllPages(url, "/json/drives");

		ArrayList<Node> nodes = new ArrayList<GoogleDriveResources.Node>();
		for (Parameters item : items) {
			Node driveNode = new Node(item.getValue("Id"), item.getValue("Name"), new String[] { folderId2 });
			nodes.add(driveNode);
		}
		return nodes;
	}

	private String resolveDriveId(String serverBrowsePath, List<Node> sharedDrives) {
		if (StringUtils.isNullOrEmpty(serverBrowsePath))
			return null;

		String[] splits = StringUtils.split(serverBrowsePath, "/");
		String rootNodeName = splits[0];
		for (Node node : sharedDrives) {
			if (StringUtils.nameEquals(rootNodeName, node.getName())) {
				return node.getId();
			}
		}
		return null;
	}

	/**
	 * Returns the node unchanged if it already has its Drive id, and, when forceFetch is true, its
	 * parents as well. Otherwise it lists the parent folder and returns the matching listed node,
	 * or throws if none matches.
	 */
	protected StorageNode fillNodeExtraInfo(StorageNode storageNode, boolean forceFetch)
			throws ODataException {
		if (!StringUtils.isNullOrEmpty(storageNode.getExtraInfo("GoogleDriveInternalId")) &&
				(!forceFetch || !StringUtils.isNullOrEmpty(storageNode.getExtraInfo("Parents"))))
			return storageNode;
		DataSession.debugLog("Updating StorageNode's extra info by listing resources."
								+ " GoogleDriveStorageSource.GOOGLE_DRIVE_INTERNAL_ID or GoogleDriveResources.PARENTS_EXTRA_INFO is missing."
								+ " Ensure that you are using StorageNode(Storage storageSourceType, String absolutePath, Hashtable extraInfo)"
								+ " as the StorageNode's constructor."
		//$NON-NLS-1$
		);
		// The root needs no listing: its Drive id is the resolved folderId, and it has no parents.
		if (storageNode.getPath().length() == 0) {// Root Node
			resolveFolderType();
			storageNode = new StorageNode(context.getAuthMode(), "");
			storageNode.setExtraInfo("GoogleDriveInternalId", folderId);
			storageNode.setExtraInfo("Parents", "");
			storageNode.setType(StorageNode.NodeType.DIRECTORY);
			return storageNode;
		}
		String path = parentPath(storageNode.getPath());
		String name = trimPath(storageNode.getPath());
		ObjectFilterList list = listChildren(path, 0, false);

		for (StorageNode node : list) {
			if (StringUtils.textEquals(node.getPath(), name))// reuses the nodes returned from listChildren
				return node;
		}
		throw Errors.newResourceNotFoundError(storageNode.getPath(), null);//$NON-NLS-1$
	}

	private ArrayList<Parameters> fetchAllPages(final String url, String jsonPath) throws ODataException {
		HttpRequest request = GoogleDriveDataProvider.buildRequest(context.getConnection(), url, credential2);
		request.setMethod("GET");

		String fullUrl = "https://www.googleapis.com/drive/v3" + url;

		Hashtable pathVsKeyMap = new Hashtable();
		pathVsKeyMap.put("/json/nextPageToken", "nextPageToken");//$NON-NLS-1$

		ArrayList<Parameters> allItems = new ArrayList<Parameters>();
		String pageToken = null;
		do {
			// The page token is appended after "&" or "?", depending on whether url already has a
			// query.
			request.setUrl(pageToken == null ? fullUrl : (fullUrl + (url.contains("?") ? ("&") : "?") + "pageToken=" + pageToken));
			JsonBase mapper = new JsonBase(jsonFactory);

			mapper.initWithPath(pathVsKeyMap,
					jsonPath, true);

			currentRequest = new HttpClientRequest(request, mapper);

			currentRequest.execute();

			ArrayList<Parameters> items = mapper.getItems();
			allItems.addAll(items);

			// The next-page token is read from the first item; a page with no items ends the loop.
			pageToken = items.size() > 0 ? items.get(0).getValue("nextPageToken") : null;
		} while (pageToken != null);

		return allItems;
	}

	/**
	 * Returns everything before the last "/", ignoring one trailing slash, so "a/b/c" gives "a/b",
	 * and "c" gives "".
	 */
	private String parentPath(String path) {
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		String parentPath = "";
		if (path.contains("/")) {
			parentPath = path.substring(0, path.lastIndexOf("/"));
		}
		return parentPath;
	}

	/**
	 * Removes at most one slash from each end, so "/a/b/" gives "a/b".
	 */
	private String trimPath(String path) {
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		if (path.startsWith("/"))
			path = path.substring(1);
		return path;
	}

	/**
	 * Aborts the request held in currentRequest, which is the last download or metadata request
	 * started.
	 */
	protected void fetchResources() {
		if (currentRequest != null) {
			currentRequest.abort();
		}
	}

	protected void endRequest() {
		if (currentRequest != null)
			currentRequest.close();
	}

	enum FolderType {
		USER, SHARED_WITH_ME, SHARED_DRIVE, UNKNOWN
	}
}
