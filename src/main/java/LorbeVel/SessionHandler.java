package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Conversation of the MySQL-protocol listener with one client: the client's connection model
 * (MySqlConnectionHandler) sends the greeting, the login is read and answered as the licence
 * check decides, and a licensed session hands the login and all that follows to the connection
 * model, which logs the client in and answers its commands until the client leaves.
 */
class SessionHandler {
	/** Autocommit. */
	private static final int SERVER_STATUS = 2;

	private static int connectionCounter = 0;

	/**
	 * One connected client: numbers and frames the packets sent to it and reads the packets it sends.
	 */
	static class Client implements SinkContext {
		/** The session id: the number of the connection. */
		final String id = String.valueOf(nextConnectionId());
		final Socket socket;
		final String host;
		final int port;
		/** Local and remote address, kept for the events sent after the socket is closed. */
		final String info;
		volatile long lastActivity = System.currentTimeMillis();
		private final DataInputStream in;
		private final OutputStream out;
		private final OperatingMode listener;
		private int sequence = -1;

		Client(Socket socket, OperatingMode listener) throws IOException {
			this.socket = socket;
			this.host = socket.getInetAddress().getHostAddress();
			this.port = socket.getPort();
			this.info = socket.getLocalSocketAddress() + " <- " + socket.getRemoteSocketAddress();
			this.in = new DataInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
			this.listener = listener;
		}

		@Override
		public synchronized void send(byte[] payload) throws IOException {
			byte[] packet = frame(payload, ++sequence);
			write(packet, 0, packet.length);
		}

		/**
		 * Sends the bytes as they are.
		 */
		synchronized void write(byte[] data, int offset, int length) throws IOException {
			out.write(data, offset, length);
			out.flush();
			lastActivity = System.currentTimeMillis();
			listener.onDataSent(host, data, offset, length);
		}

		/**
		 * The payload of the last packet read framed again as it came.
		 */
		synchronized byte[] framed(byte[] payload) {
			return frame(payload, sequence);
		}

		/**
		 * Reads what the client has sent, as it comes; -1 when it has closed the connection.
		 */
		int read(byte[] buffer) throws IOException {
			int count = in.read(buffer);
			lastActivity = System.currentTimeMillis();
			return count;
		}

		boolean isOpen() {
			return !socket.isClosed();
		}

		/**
		 * Returns the payload of the next packet, or null when the client has closed the connection.
		 */
		byte[] read() throws IOException {
			byte[] header = new byte[4];
			try {
				in.readFully(header);
				byte[] payload = new byte[(header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16];
				in.readFully(payload);
				synchronized (this) {
					sequence = header[3] & 0xff;
				}
				lastActivity = System.currentTimeMillis();
				listener.onDataReceived(host, payload, 0, payload.length);
				return payload;
			} catch (EOFException e) {
				return null;
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	void serve(MySqlSession session, Client client) {
		try {
			AbstractConnectionHandler connection = connect(session, client);
			byte[] login = client.read();
			if (login == null) {
				return;
			}
			String refusal = LicenseManager.getLicenseError();
			if (refusal != null) {
				synchronized (session) {
					session.setNext(client);
					session.onError(ErrorCode.ACCESS_DENIED.getCode(), refusal, ErrorCode.ACCESS_DENIED.getSqlState(), null);
				}
				return;
			}
			converse(connection, client, login);
		} catch (IOException | RuntimeException e) {
			session.onClientError(client, e.getMessage());
		} finally {
			session.disconnected(client);
		}
	}

	/**
	 * The connection model of a connected client, made for the session's server; it greets the
	 * client.
	 */
	static AbstractConnectionHandler connect(MySqlSession session, Client client) {
		AbstractConnectionHandler connection = new MySqlConnectionHandler(session, client.id, session);
		connection.init(session.getContext());
		connection.flush();
		return connection;
	}

	/**
	 * Hands the client's login, then every byte the client sends, to its connection model, until
	 * the client or the model closes the connection.
	 */
	static void converse(AbstractConnectionHandler connection, Client client, byte[] login) throws IOException {
		byte[] packet = client.framed(login);
		connection.write(packet, 0, packet.length);
		byte[] buffer = new byte[8192];
		int count;
		while (client.isOpen() && (count = client.read(buffer)) > 0) {
			connection.write(Arrays.copyOf(buffer, count), 0, count);
		}
	}

	static byte[] frame(byte[] payload, int sequence) {
		byte[] packet = new byte[payload.length + 4];
		packet[0] = (byte) payload.length;
		packet[1] = (byte) (payload.length >>> 8);
		packet[2] = (byte) (payload.length >>> 16);
		packet[3] = (byte) sequence;
		System.arraycopy(payload, 0, packet, 4, payload.length);
		return packet;
	}

	private static synchronized int nextConnectionId() {
		// ids stay in the range 1 to 0xFFFFFF
		if (connectionCounter >= 0xFFFFFF) {
			connectionCounter = 0;
		}
		return ++connectionCounter;
	}

	static byte[] okPacket(int affectedRows) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		writeLength(b, affectedRows);
		writeLength(b, 0);
		writeInt(b, SERVER_STATUS, 2);
		writeInt(b, 0, 2);
		return b.toByteArray();
	}

	static byte[] errorPacket(int code, String sqlState, String message) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0xFF);
		writeInt(b, code, 2);
		b.write('#');
		byte[] state = sqlState.getBytes(StandardCharsets.US_ASCII);
		b.write(state, 0, state.length);
		byte[] text = String.valueOf(message).getBytes(StandardCharsets.UTF_8);
		b.write(text, 0, text.length);
		return b.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream b, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			b.write(value >>> (8 * i));
		}
	}

	/**
	 * Length-encoded integer, for values up to 0xFFFFFF.
	 */
	private static void writeLength(ByteArrayOutputStream b, int value) {
		if (value < 251) {
			b.write(value);
		} else if (value < 0x10000) {
			b.write(0xFC);
			writeInt(b, value, 2);
		} else {
			b.write(0xFD);
			writeInt(b, value, 3);
		}
	}
}
