package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Small TCP listener (the local OAuth callback): accepts connections on the local host and port,
 * passes what each one sends to its ServerEventListener line by line, and sends replies back.
 * SSL start mode 1 wraps every connection in TLS with the certificate given; 3 is plain TCP.
 */
class CallbackServer {
	static final int SSL_IMPLICIT = 1;
	static final int SSL_NONE = 3;

	private final ServerEventListener listener;
	private final Map<String, Socket> connections = new ConcurrentHashMap<String, Socket>();
	private final Hashtable<String, String> config = new Hashtable<String, String>();
	private ServerSocket server = null;
	private Thread acceptThread = null;
	private String host = "127.0.0.1";
	private int localPort = 0;
	private int sslStartMode = SSL_NONE;
	private int bufferSize = 8192;
	private boolean keepAlive = false;
	private byte[] certificate = null;
	private String certificatePassword = null;
	private int nextId = 0;

	CallbackServer(ServerEventListener listener) {
		this.listener = listener;
	}

	void setSslStartMode(int mode) {
		this.sslStartMode = mode;
	}

	int getSslStartMode() {
		return sslStartMode;
	}

	/** The port to listen on; 0 lets the system pick a free one (getPort then tells which). */
	void setLocalPort(int port) {
		this.localPort = port;
	}

	int getPort() {
		return server != null ? server.getLocalPort() : localPort;
	}

	void setHost(String host) {
		this.host = host;
	}

	String getHost() {
		return host;
	}

	void setBufferSize(int size) {
		this.bufferSize = size;
	}

	void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/** Sets one "Name=Value" setting. */
	void setConfig(String setting) {
		int eq = setting.indexOf('=');
		if (eq > 0) {
			config.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
		}
	}

	/** The "ResponseType" setting, or null. */
	String getResponseType() {
		return config.get("responsetype");
	}

	/** The server certificate for TLS: store type 7 is a PKCS#12 (PFX) blob, opened with password. */
	void setCertificate(int storeType, byte[] store, String password, String subject) {
		this.certificate = store;
		this.certificatePassword = password;
	}

	boolean isListening() {
		return server != null && !server.isClosed();
	}

	void startListening() throws ParseException2 {
		if (isListening()) {
			return;
		}
		try {
			ServerSocket socket;
			if (sslStartMode == SSL_IMPLICIT) {
				socket = createSslContext().getServerSocketFactory().createServerSocket();
			} else {
				socket = new ServerSocket();
			}
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(InetAddress.getByName(host), localPort));
			server = socket;
		} catch (Exception e) {
			throw new ParseException2("Cannot listen on " + host + ":" + localPort + ": " + e.getMessage());
		}
		acceptThread = new Thread(this::acceptLoop, "CallbackServer-" + getPort());
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	void stopListening() throws ParseException2 {
		ServerSocket socket = server;
		server = null;
		try {
			if (socket != null) {
				socket.close();
			}
			for (Socket connection : connections.values()) {
				connection.close();
			}
		} catch (IOException e) {
			throw new ParseException2(e.getMessage());
		}
		connections.clear();
	}

	/** Lets the connection threads deliver their events for a moment (the caller polls its state). */
	void doEvents() throws ParseException2 {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			if (StringUtils.getBoolean(config.get("detectthreadinterrupt"), false)) {
				Thread.currentThread().interrupt();
				throw new ParseException2("The wait for the callback was interrupted.");
			}
		}
	}

	/** Sends text to a connection; with keep-alive off the connection is closed afterwards. */
	void send(String connectionId, String text) {
		Socket connection = connections.get(connectionId);
		if (connection == null) {
			return;
		}
		try {
			OutputStream out = connection.getOutputStream();
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
			listener.onReadyToSend(connectionId);
			if (!keepAlive) {
				connection.close();
			}
		} catch (IOException e) {
			listener.onError(connectionId, 1, e.getMessage());
		}
	}

	private SSLContext createSslContext() throws Exception {
		if (certificate == null) {
			throw new IOException("No certificate is set for the secure listener.");
		}
		char[] password = certificatePassword == null ? new char[0] : certificatePassword.toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(certificate), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private void acceptLoop() {
		ServerSocket socket = server;
		while (socket != null && !socket.isClosed()) {
			try {
				final Socket connection = socket.accept();
				boolean[] accept = new boolean[]{true};
				listener.onConnectionRequest(connection.getInetAddress().getHostAddress(), connection.getPort(), accept);
				if (!accept[0]) {
					connection.close();
					continue;
				}
				final String id;
				synchronized (this) {
					id = String.valueOf(++nextId);
				}
				connections.put(id, connection);
				Thread reader = new Thread(() -> readLoop(id, connection), "CallbackServer-conn-" + id);
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				if (!socket.isClosed()) {
					listener.onError("", 1, e.getMessage());
				}
				return;
			}
		}
	}

	// Reads the connection and fires onDataIn for every line (ending in LF, kept), then the rest.
	private void readLoop(String id, Socket connection) {
		listener.onConnected(id, 0, "");
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[Math.max(1, bufferSize)];
			int n;
			while ((n = in.read(buffer)) > 0) {
				for (int i = 0; i < n; i++) {
					line.write(buffer[i]);
					if (buffer[i] == '\n') {
						listener.onDataIn(id, line.toByteArray(), true);
						line.reset();
					}
				}
			}
			if (line.size() > 0) {
				listener.onDataIn(id, line.toByteArray(), false);
			}
			listener.onDisconnected(id, 0, "");
		} catch (IOException e) {
			listener.onDisconnected(id, 1, e.getMessage());
		} finally {
			connections.remove(id);
			try {
				connection.close();
			} catch (IOException ignore) {
			}
		}
	}
}
