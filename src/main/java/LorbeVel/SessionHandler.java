package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Conversation of the MySQL-protocol listener with one client: sends the greeting, reads the login
 * and answers it as the licence check decided. A licensed session then answers pings and database
 * changes until the client quits.
 */
class SessionHandler {
	/** Long password, long flag, connect with db, 4.1 protocol, transactions, secure connection, plugin auth. */
	private static final int CAPABILITIES = 0x1 | 0x4 | 0x8 | 0x200 | 0x2000 | 0x8000 | 0x80000;
	/** utf8_general_ci, the collation of the product charset utf8. */
	private static final int CHARSET = 33;
	/** Autocommit. */
	private static final int SERVER_STATUS = 2;
	private static final String AUTH_PLUGIN = "mysql_native_password";

	private static final byte COM_QUIT = 1;
	private static final byte COM_INIT_DB = 2;
	private static final byte COM_PING = 14;

	private static final SecureRandom RANDOM = new SecureRandom();
	private static int connectionCounter = 0;

	/**
	 * One connected client: numbers and frames the packets sent to it and reads the packets it sends.
	 */
	static class Client implements SinkContext {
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
			byte[] packet = new byte[payload.length + 4];
			packet[0] = (byte) payload.length;
			packet[1] = (byte) (payload.length >>> 8);
			packet[2] = (byte) (payload.length >>> 16);
			packet[3] = (byte) ++sequence;
			System.arraycopy(payload, 0, packet, 4, payload.length);
			out.write(packet);
			out.flush();
			lastActivity = System.currentTimeMillis();
			listener.onDataSent(host, packet, 0, packet.length);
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
			client.send(greeting(nextConnectionId()));
			if (client.read() == null) {
				return;
			}
			String refusal = LicenseManager.getLicenseError();
			synchronized (session) {
				session.setNext(client);
				if (refusal != null) {
					session.onError(ErrorCode.ACCESS_DENIED.getCode(), refusal, ErrorCode.ACCESS_DENIED.getSqlState(), null);
				} else {
					session.onAffectedRows(0);
				}
			}
			if (refusal != null) {
				return;
			}

			byte[] command;
			while ((command = client.read()) != null && command.length > 0 && command[0] != COM_QUIT) {
				synchronized (session) {
					session.setNext(client);
					if (command[0] == COM_PING || command[0] == COM_INIT_DB) {
						session.onAffectedRows(0);
					} else {
						session.onError(ErrorCode.UNSUPPORTED_OP.getCode(), "The command " + command[0]
								+ " is not supported.", ErrorCode.UNSUPPORTED_OP.getSqlState(), null);
					}
				}
			}
		} catch (IOException e) {
			session.onClientError(client, e.getMessage());
		} finally {
			session.disconnected(client);
		}
	}

	private static synchronized int nextConnectionId() {
		// ids stay in the range 1 to 0xFFFFFF
		if (connectionCounter >= 0xFFFFFF) {
			connectionCounter = 0;
		}
		return ++connectionCounter;
	}

	/**
	 * Protocol 10 greeting offering mysql_native_password.
	 */
	static byte[] greeting(int connectionId) {
		byte[] scramble = new byte[20];
		for (int i = 0; i < scramble.length; i++) {
			// printable characters only, none of them zero
			scramble[i] = (byte) (33 + RANDOM.nextInt(94));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(10);
		writeZeroEnded(b, ProductInfo.version);
		writeInt(b, connectionId, 4);
		b.write(scramble, 0, 8);
		b.write(0);
		writeInt(b, CAPABILITIES, 2);
		b.write(CHARSET);
		writeInt(b, SERVER_STATUS, 2);
		writeInt(b, CAPABILITIES >>> 16, 2);
		b.write(scramble.length + 1);
		b.write(new byte[10], 0, 10);
		b.write(scramble, 8, 12);
		b.write(0);
		writeZeroEnded(b, AUTH_PLUGIN);
		return b.toByteArray();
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

	private static void writeZeroEnded(ByteArrayOutputStream b, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		b.write(bytes, 0, bytes.length);
		b.write(0);
	}
}
