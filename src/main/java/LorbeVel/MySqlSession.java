package LorbeVel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * MySQL-protocol listener of the remoting daemon: accepts clients on the LocalHost/LocalPort options
 * and has the session handler talk to each in a thread of its own. As a ResultSink it answers the
 * client chosen with setNext and keeps what it answered in its SinkResult; as the SessionManager of
 * the clients' connection models it sends their bytes, and it logs for them to the daemon's log.
 * Its databases are given as indexed options (name and driver connection string); the server
 * context its sessions work through holds each with a driver connection to it.
 */
class MySqlSession implements ResultSink, KeepAliveSink, LoggingSink, SessionManager, ServerInfoSource, MessageLogger2 {
	static final String LOCAL_HOST = "LocalHost";
	static final String LOCAL_PORT = "LocalPort";

	private final Hashtable<String, String> options = new Hashtable<String, String>();
	/** Driver connection strings by database name. */
	private final Map<String, String> databases = new LinkedHashMap<String, String>();
	private ServerContext context;
	private final List<SessionHandler.Client> clients = new Vector<SessionHandler.Client>();
	private OperatingMode listener;
	private MessageLogger2 logger;
	private String serverName = "";
	private SessionHandler handler;
	private ServerSocket server;
	private volatile boolean running;
	private int priority = Thread.NORM_PRIORITY;
	private int timeout;
	private int pollInterval = 1000;
	private boolean polling;
	private int retries;
	private int maxThreads = 100;
	private long keepAliveSeconds;
	private SinkContext next;
	private SinkResult result = new SinkResult();

	void setMode(OperatingMode mode) {
		setListener(mode);
	}

	/**
	 * Sets the default options: listen on port 3306 of the loopback address.
	 */
	void initialize() {
		options.put(LOCAL_HOST, "127.0.0.1");
		options.put(LOCAL_PORT, "3306");
	}

	@Override
	public void open(String name, SessionHandler handler) {
		this.serverName = name;
		this.handler = handler;
	}

	/**
	 * Binds the listening socket, trying again up to the retry count, and starts accepting clients.
	 */
	@Override
	public void open() throws Exception {
		getContext();
		InetAddress address = InetAddress.getByName(options.get(LOCAL_HOST));
		int port = Integer.parseInt(options.get(LOCAL_PORT));
		for (int attempt = 0; server == null; attempt++) {
			try {
				server = new ServerSocket(port, 50, address);
			} catch (IOException e) {
				if (attempt >= retries) {
					throw e;
				}
			}
		}
		if (polling) {
			server.setSoTimeout(pollInterval);
		}
		running = true;
		Thread acceptor = new Thread(this::accept, serverName + " listener");
		acceptor.setDaemon(true);
		acceptor.setPriority(priority);
		acceptor.start();
		listener.onMessage(serverName, "Listening on " + address.getHostAddress() + ":" + server.getLocalPort() + ".");
	}

	private void accept() {
		while (running) {
			Socket socket;
			try {
				socket = server.accept();
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				if (running) {
					listener.onError(options.get(LOCAL_HOST), server.getLocalPort(), e.getMessage());
				}
				return;
			}
			boolean[] verdict = new boolean[] { clients.size() < maxThreads };
			listener.onConnectionRequest(socket.getInetAddress().getHostAddress(), socket.getPort(), verdict);
			SessionHandler.Client client = null;
			try {
				if (verdict[0]) {
					socket.setSoTimeout(timeout);
					client = new SessionHandler.Client(socket, listener);
				} else {
					socket.close();
				}
			} catch (IOException e) {
				listener.onError(socket.getInetAddress().getHostAddress(), socket.getPort(), e.getMessage());
			}
			if (client == null) {
				continue;
			}
			SessionHandler.Client connected = client;
			connected(connected);
			Thread thread = new Thread(() -> handler.serve(this, connected), serverName + " " + connected.host + ":" + connected.port);
			thread.setDaemon(true);
			thread.setPriority(priority);
			thread.start();
		}
	}

	void connected(SessionHandler.Client client) {
		clients.add(client);
		listener.onConnected(client.host, client.port, client.info);
	}

	/**
	 * The server its sessions work through, made on first use: its settings are the options, its
	 * provider is named as the server, and each database is served through a driver connection
	 * to its connection string, granting the provider every privilege. INFORMATION_SCHEMA lists
	 * them: the driver's connection model over its tables, which read those connections; the
	 * statements that name no database run on it.
	 */
	synchronized ServerContext getContext() {
		if (context == null) {
			ServerContext server = new ServerContext();
			server.settings = options;
			server.serverVariables.set(SessionVariables.VERSION_KEY, server.greetingData);
			server.providers.addProvider(serverName, new ProviderEntry(serverName));
			BindingList bound = new BindingList();
			for (Map.Entry<String, String> database : databases.entrySet()) {
				DriverConnection connection = new DriverConnection();
				connection.setConnectionString(database.getValue());
				UserPrivileges entry = new UserPrivileges(database.getKey(), database.getKey(),
						new BackendConnection(connection.getSourceMetadata()), connection);
				entry.addUser(new YesFilter(serverName));
				server.privileges.add(entry);
				server.providers.addCatalog(new Catalog(database.getKey(), null));
				bound.putEntry(database.getKey(), new MetadataAccessor(connection, null, null));
			}
			DriverConnection information = new DriverConnection();
			try {
				Connection3 source = new ApiConnectionModel(information, new ChainedDelegate(information, new InformationSchemaSource(information, bound)));
				information.setAttribute(Connection3.class.getName(), source);
				UserPrivileges entry = new UserPrivileges("INFORMATION_SCHEMA", "INFORMATION_SCHEMA", new BackendConnection(source), information);
				entry.addUser(new YesFilter(serverName));
				server.privileges.add(entry);
				server.providers.addCatalog(new Catalog("INFORMATION_SCHEMA", null));
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			context = server;
		}
		return context;
	}

	private SessionHandler.Client find(String sessionId) {
		for (SessionHandler.Client client : clients.toArray(new SessionHandler.Client[0])) {
			if (client.id.equals(sessionId)) {
				return client;
			}
		}
		return null;
	}

	@Override
	public void send(String sessionId, byte[] data, int offset, int length) {
		SessionHandler.Client client = find(sessionId);
		if (client == null) {
			return;
		}
		try {
			client.write(data, offset, length);
		} catch (IOException e) {
			listener.onError(client.host, client.port, e.getMessage());
			disconnected(client);
		}
	}

	@Override
	public void traceIncoming(String sessionId, byte[] data, int offset, int length) {
		SessionHandler.Client client = find(sessionId);
		if (client != null) {
			listener.onDataReceived(client.host, data, offset, length);
		}
	}

	@Override
	public boolean isConnected(String sessionId) {
		return find(sessionId) != null;
	}

	@Override
	public void disconnect(String sessionId) {
		SessionHandler.Client client = find(sessionId);
		if (client != null) {
			disconnected(client);
		}
	}

	/**
	 * The address of the session's client.
	 */
	@Override
	public Object getSessionData(Object sessionId) {
		SessionHandler.Client client = find(String.valueOf(sessionId));
		return client != null ? client.host : null;
	}

	@Override
	public void register(String sessionId, TaskContext session) {
		log("Session " + sessionId + " logged in" + (session.hasCurrentDatabase() ? " to " + session.getCurrentDatabase() : "") + ".");
	}

	@Override
	public String getServerInfo() {
		return serverName;
	}

	@Override
	public boolean isEnabled(int level) {
		return logger != null && logger.isEnabled(level);
	}

	@Override
	public void log(int level, String category, String message, Object... args) {
		if (logger != null) {
			logger.log(level, category, message, args);
		}
	}

	void onClientError(SessionHandler.Client client, String message) {
		listener.onError(client.host, client.port, message);
	}

	void disconnected(SessionHandler.Client client) {
		if (clients.remove(client)) {
			client.close();
			listener.onDisconnected(client.host, client.port, client.info);
		}
	}

	/**
	 * Disconnects every client; the listener keeps accepting.
	 */
	@Override
	public void cancel() {
		for (SessionHandler.Client client : clients.toArray(new SessionHandler.Client[0])) {
			disconnected(client);
		}
	}

	@Override
	public void close() {
		running = false;
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				listener.onError(options.get(LOCAL_HOST), server.getLocalPort(), e.getMessage());
			}
			server = null;
		}
		cancel();
		if (context != null) {
			for (String name : context.privileges.names()) {
				Connection3 source = ((DriverConnection) context.get(name).getValue()).getService(Connection3.class);
				try {
					source.close();
				} catch (Exception e) {
					listener.onError(serverName, 0, e.getMessage());
				}
			}
			context = null;
		}
	}

	/**
	 * Disconnects the clients that have been idle longer than the keep-alive interval.
	 */
	@Override
	public void keepAlive() {
		long limit = System.currentTimeMillis() - keepAliveSeconds * 1000;
		for (SessionHandler.Client client : clients.toArray(new SessionHandler.Client[0])) {
			if (keepAliveSeconds > 0 && client.lastActivity < limit) {
				disconnected(client);
			}
		}
	}

	@Override
	public void setKeepAliveInterval(long seconds) {
		keepAliveSeconds = seconds;
	}

	@Override
	public void send(String target, String message, PrivilegeType type) {
		listener.onMessage(target != null ? target : serverName, type + ": " + message);
	}

	@Override
	public void setListener(OperatingMode listener) {
		this.listener = listener;
	}

	@Override
	public void setLogger(MessageLogger2 logger) {
		this.logger = logger;
	}

	@Override
	public void setOption(String optionId, String optionValue) {
		options.put(optionId, optionValue);
	}

	@Override
	public void setVersionedOption(String optionId, String optionValue, String version) {
		setOption(optionId, optionValue);
	}

	@Override
	public void setScopedOption(String optionId, String optionValue, int scope) {
		setOption(optionId, optionValue);
	}

	/**
	 * A database of the server: its name and the driver connection string that serves it.
	 */
	@Override
	public void setIndexedOption(int index, String optionId, String optionValue, String acl) {
		databases.put(optionId, optionValue);
	}

	@Override
	public void setRawOption(String optionName, String optionValue) {
		setOption(optionName, optionValue);
	}

	@Override
	public void setParameter(String name, String value) {
		setOption(name, value);
	}

	@Override
	public void setProperty(String name, Object value) {
		if (name.equalsIgnoreCase("MaxThreads")) {
			maxThreads = ((Integer) value).intValue();
		} else {
			setOption(name, String.valueOf(value));
		}
	}

	@Override
	public void setPriority(int value) {
		priority = value;
	}

	/**
	 * Read timeout of the client connections, in milliseconds.
	 */
	@Override
	public void setTimeout(int milliseconds) {
		timeout = milliseconds;
	}

	@Override
	public void setPollInterval(int milliseconds) {
		pollInterval = milliseconds;
	}

	@Override
	public void setPolling(boolean polling) {
		this.polling = polling;
	}

	@Override
	public void setRetries(int retries) {
		this.retries = retries;
	}

	@Override
	public void setNext(SinkContext next) {
		this.next = next;
	}

	@Override
	public SinkContext getTarget() {
		return next;
	}

	private void answer(byte[] payload) {
		try {
			next.send(payload);
		} catch (IOException e) {
			listener.onError(serverName, 0, e.getMessage());
		}
	}

	private void log(String message) {
		if (logger != null) {
			logger.log(3, serverName, message);
		}
	}

	@Override
	public void onError(int errorCode, String errorMessage, String sqlState, String remainingSql) {
		result.success = false;
		result.errorCode = errorCode;
		result.errorMessage = errorMessage;
		listener.onMessage(serverName, errorMessage);
		answer(SessionHandler.errorPacket(errorCode, sqlState, errorMessage));
	}

	@Override
	public void onAffectedRows(int rowCount) {
		result.affectedRows = rowCount;
		answer(SessionHandler.okPacket(rowCount));
	}

	@Override
	public void onComplete(boolean success) {
		result.success = success;
	}

	@Override
	public void onRowCount(int rowCount) {
		result.rowCount = rowCount;
	}

	@Override
	public void onRowStart(int index) {
		log("Row " + index);
	}

	@Override
	public void onRowEnd(int index) {
		result.rowCount = index + 1;
	}

	@Override
	public void onColumnValue(String columnName, String value) {
		log(columnName + " = " + value);
	}

	@Override
	public void onMetaData(SourceNode metaData) {
		log("Metadata received.");
	}

	@Override
	public void onTable(String databaseName, String tableName, String type) {
		log("Table " + databaseName + "." + tableName + " (" + type + ")");
	}

	@Override
	public void onSchema(String databaseName, String schemaName) {
		log("Schema " + databaseName + "." + schemaName);
	}

	@Override
	public void onSchemaObject(String databaseName, Object schema) {
		log("Schema object " + databaseName + "." + schema);
	}

	@Override
	public void onEntity(String tableName, String entityName, int rowCount) {
		log("Entity " + tableName + "." + entityName + ": " + rowCount + " rows");
	}

	@Override
	public void onEntityInfo(String tableName, EntityInfo entity) {
		log("Entity of " + tableName + ": " + entity);
	}

	@Override
	public SinkResult getResult() {
		return result;
	}
}
