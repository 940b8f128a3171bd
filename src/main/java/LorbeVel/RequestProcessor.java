package LorbeVel;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Runs the schema scripts of a connection (.rsd tables and views, .rsb operations) in the script
 * engine. It finds a script by name in the connection's schema location, opens a session for a
 * call (the connection's properties and the call's inputs are its input), and runs a script or an
 * operation in that session; the rows they push go to the collector the session was opened with.
 */
public class RequestProcessor {

	private final Connection2 connection;

	public RequestProcessor(SettingsProvider2 settings, AbstractQueryExecutor owner) {
		this(settings, settings.getConnection());
	}

	public RequestProcessor(SettingsProvider2 settings, Connection2 connection) {
		this.connection = connection != null ? connection : settings.getConnection();
	}

	//region finding scripts

	/**
	 * The script of the given name: a path, or a name resolved in the schema location; where no
	 * such file exists, the entry of that file name in the connection's profile, else the built-in
	 * script of that file name (SchemaType). Null when none exists.
	 */
	public NodeInfo findNode(String name) {
		if (StringUtils.isEmpty(name))
			return null;
		File file = locate(name);
		try {
			if (!exists(name) && !SchemaType.getDefault().hasScript(file.getName()))
				return null;
		} catch (ODataException e) {
			return null;
		}
		NodeInfo node = new NodeInfo();
		node.name = file.getName();
		node.path = file.getAbsolutePath();
		node.type = file.getAbsoluteFile().getParent();
		int dot = node.name.lastIndexOf('.');
		node.value = dot < 0 ? "" : node.name.substring(dot + 1).toLowerCase();
		node.count = 1;
		return node;
	}

	/** Whether the script of the given name is a file or an entry of the connection's profile (not a built-in one). */
	public boolean exists(String name) {
		File file = locate(name);
		return file.isFile() || profileEntry(file) != null;
	}

	/**
	 * The file of the script of the given name in the schema location; its name is matched without
	 * case, as table names and the profile's entries are.
	 */
	private File locate(String name) {
		File file = new File(StringUtils.resolvePath(connection.getSchemaLocation(), name));
		String[] names = file.isFile() ? null : file.getAbsoluteFile().getParentFile().list();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equalsIgnoreCase(file.getName()))
				return new File(file.getAbsoluteFile().getParentFile(), names[i]);
		return file;
	}

	/**
	 * The names of the scripts of the given extension (".rsd" tables, ".rsb" procedures) that the
	 * connection's profile and its schema folder hold, less the sys_ ones.
	 */
	public List<String> listScripts(String extension) throws Exception {
		List<String> names = new java.util.ArrayList<String>();
		if (connection.getKeyMaterialProvider() != null)
			names.addAll(connection.getKeyMaterialProvider().getNames());
		String[] files = connection.getSchemaLocation() == null ? null : new File(connection.getSchemaLocation()).list();
		if (files != null)
			names.addAll(java.util.Arrays.asList(files));
		names.removeIf(name -> !name.toLowerCase().endsWith(extension) || name.toLowerCase().startsWith("sys_") || name.indexOf('/') >= 0);
		return names;
	}

	/** The name of the profile's entry for the file (its case may differ), or null. */
	private String profileEntry(File file) {
		KeyMaterialProvider profile = connection.getKeyMaterialProvider();
		try {
			if (profile != null && !file.isFile())
				for (String entry : profile.getNames())
					if (entry.equalsIgnoreCase(file.getName()))
						return entry;
		} catch (Exception e) {
		}
		return null;
	}

	/** The script of the node, with its text read from the profile when the profile holds it. */
	private BatchCall batchOf(NodeInfo node) throws ODataException {
		BatchCall batch = new BatchCall(node.path, null);
		String entry = profileEntry(new File(node.path));
		try {
			if (entry != null)
				batch.text = connection.getKeyMaterialProvider().getValue(entry, true);
		} catch (Exception e) {
			throw new ODataException("rsb:script", "The script " + entry + " could not be read from the profile: " + CodedException.messageOf(e), e);
		}
		return batch;
	}

	/**
	 * The info entries of the script of the given name (the "@info" argument asks it for those
	 * only); an empty list when there is no such script.
	 */
	public List<ConnectionProperties> readInfo(String name) throws ODataException {
		Hashtable params = new Hashtable();
		params.put("@info", "1");
		CallContext call = CallContext.ofArgument(name, params);
		BatchCollector rows = new BatchCollector();
		NodeInfo node = getSchemaFile((String) call.getArgument());
		if (node != null)
			loadSchema(openSession(call, rows), node);
		return rows.drain();
	}

	/** The schema file at the given path, or null when there is none. */
	public NodeInfo getSchemaFile(String path) {
		return findNode(path);
	}

	/** A script the driver runs itself, e.g. "CreateUserTable.rsb". */
	public NodeInfo getScript(String name) {
		return findNode(name);
	}

	/**
	 * The script of a table, view or procedure. A name without an extension is looked up as an
	 * .rsb file for a procedure (operation 7) and as an .rsd file otherwise.
	 */
	public NodeInfo getSchemaEntry(String name, int operation) {
		if (!StringUtils.isEmpty(name) && new File(name).getName().indexOf('.') < 0)
			name = name + (operation == 7 ? ".rsb" : ".rsd");
		return findNode(name);
	}

	/** The script of the node, loaded; null for no node. */
	public BatchCall getBatch(NodeInfo node) throws ODataException {
		if (node == null)
			return null;
		BatchCall batch = batchOf(node);
		batch.load();
		return batch;
	}

	//endregion

	//region sessions

	/**
	 * A session for the call: its input holds the connection's properties and the call's inputs
	 * (the call's inputs win). The rows pushed in it go to collector (none: they are dropped).
	 */
	public ConfigSession openSession(CallContext call, RequestConfigurer collector) throws ODataException {
		CallContext2 root = new CallContext2(null, null, null, null, null, 0);
		String label = call == null || call.getArgument() == null ? null : String.valueOf(call.getArgument());
		CallContext2 context = root.derive(new StreamHandlerAdapter(collector), 0, label, null);
		Hashtable inputs = call == null ? null : call.getProperties();

		AttributeItem input = new AttributeItem();
		AttributeItem settings = context.getItem("_connection");
		for (String name : connection.getKeys()) {
			String value = connection.getProperty(name);
			if (value != null) {
				input.setAttribute(name, value);
				settings.setAttribute(name, value);
			}
		}
		if (inputs != null)
			copyInputs(input, inputs);
		context.setInput(input);
		Driver2.applyInputs(context, inputs);
		if (call != null)
			context.setValue("_call", call);
		// The script's method blocks answer the statement's operation (AbstractQueryExecutor's codes: read 0, insert 1, update 2, delete 3, getdeleted 4).
		QueryRef ref = call == null ? null : call.getRequest();
		if (ref != null && ref.getCallType() != AbstractStatement.CALL && !ref.getStatement().isProcedureCall() && call.getIndex() >= 0 && call.getIndex() < 5)
			context.getCurrentItem().setValue("data:httpmethod", new String[] { "get", "post", "merge", "delete", "getdeleted" }[call.getIndex()]);
		OperationContext session = new OperationContext(context);
		session.setObject("connection", connection);
		if (call != null && call.getRequest() != null)
			session.setObject("query", call.getRequest().getStatement());
		// The registry the operations keep a statement's iterator in between its calls (one per
		// connection), read as an object and as an attribute of the session.
		Object store = connection.getAttribute("statestore");
		if (store == null)
			connection.setAttribute("statestore", store = new ContextRegistry(connection.getLogger()));
		session.setObject("statestore", store);
		session.setAttribute("statestore", store);
		// the operations read the connection's settings (the _connection item) through it, e.g. OAuthUtil
		session.setAttribute("language.service", new CatalogLookup(context));
		return session;
	}

	/** The same as openSession. */
	public ConfigSession createSession(CallContext call, RequestConfigurer collector) throws ODataException {
		return openSession(call, collector);
	}

	/** The session a request runs in, with the credentials of the connection. */
	public ConfigSession resolveCredentials(CallContext call, RequestConfigurer collector) throws ODataException {
		return openSession(call, collector);
	}

	/** A request that runs operations in a new session for the call. */
	public Request createRequest(CallContext call, RequestConfigurer collector) throws ODataException {
		return new Request(openSession(call, collector));
	}

	//endregion

	//region running

	/** Runs the script of the node in the session. */
	public void runScript(ConfigSession session, NodeInfo node) throws ODataException {
		if (node == null)
			throw new ODataException("rsb:script", "No script was given to run.");
		BatchCall batch = batchOf(node);
		CallContext2 context = contextOf(session);
		// The items the script pushes go to the handlers added to the session too (see save()).
		final List<TreeVisitor> handlers = ((OperationContext) session).getHandlerChain().getHandlers();
		if (!handlers.isEmpty()) {
			final TreeVisitor own = context.getTreeVisitor();
			context = context.duplicate(null, null, null, (c, item) -> {
				if (own != null)
					own.visit(c, item);
				for (TreeVisitor handler : handlers)
					handler.visit(c, item);
			});
		}
		batch.execute(context);
	}

	/** Runs the schema script for its information: the session's inputs say what to give. */
	public void loadSchema(ConfigSession session, NodeInfo node) throws ODataException {
		runScript(session, node);
	}

	/** Runs the script of the node with the given properties added to the session's inputs. */
	public void processNode(ConfigSession session, NodeInfo node, Hashtable properties) throws ODataException {
		CallContext2 context = contextOf(session);
		if (properties != null) {
			copyInputs(context.getSecondaryItem(), properties);
			Driver2.applyInputs(context, properties);
		}
		runScript(session, node);
	}

	/** Runs the operation in the session, with the session's input plus the given properties. */
	public void processRequest(ConfigSession session, Authenticator operation, Hashtable properties) throws ODataException {
		CallContext2 context = contextOf(session);
		AttributeItem input = AttributeItem.shallowCopy(context.getSecondaryItem(), false);
		if (properties != null)
			copyInputs(input, properties);
		context.call(operation, input, null, null, null);
	}

	/** An operation run in a session of its own. */
	public class Request {
		private final ConfigSession session;

		Request(ConfigSession session) {
			this.session = session;
		}

		public ConfigSession getSession() {
			return session;
		}

		public void run(Authenticator operation) throws ODataException {
			processRequest(session, operation, null);
		}
	}

	//endregion

	private static CallContext2 contextOf(ConfigSession session) throws ODataException {
		if (!(session instanceof OperationContext))
			throw new ODataException("rsb:call", "The session was not opened by the script engine.");
		return ((OperationContext) session).getContext();
	}

	/** Copies the string inputs (and each string of a list) into the item. */
	private static void copyInputs(AttributeItem item, Map inputs) throws ODataException {
		for (Object key : inputs.keySet()) {
			Object value = inputs.get(key);
			String name = String.valueOf(key);
			if (value instanceof String)
				item.setAttribute(name, (String) value);
			else if (value instanceof java.util.List) {
				for (Object v : (java.util.List) value) {
					if (v != null)
						item.setAttribute(name, String.valueOf(v));
				}
			} else if (value instanceof Number || value instanceof Boolean)
				item.setAttribute(name, String.valueOf(value));
		}
	}
}
