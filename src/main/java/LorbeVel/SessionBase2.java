package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * One accepted connection of a SocketSessionBase server. Its reader hands what arrives to the
 * server's dispatchData: in line mode (the default) one line at a time without its CR LF and with
 * end set, otherwise the bytes as they come with end clear.
 */
class SessionBase2 {
    protected final SocketSessionBase server;
    protected final Socket socket;
    protected final Object config;
    /** The connection id. */
    protected final String socketInfo;
    private final Object lock = new Object();
    private volatile boolean lineMode = true;
    private volatile long lastActivity = System.currentTimeMillis();
    private Thread reader;
    private int options;
    private int serverPort;
    private int securityFlags;
    private Object sharedState;

    SessionBase2(SocketSessionBase server, Socket socket, Object config, String id) {
        this.server = server;
        this.socket = socket;
        this.config = config;
        this.socketInfo = id;
    }

    /** Guards the work on this connection. */
    Object getLock() {
        return lock;
    }

    void setLineMode(boolean lineMode) {
        this.lineMode = lineMode;
    }

    /** What the connection reads, as the server's dispatchData passes it on (see TcpServer). */
    void onData(byte[] data, boolean end) {
    }

    public void setOptions(int options) {
        this.options = options;
    }

    /** The local port the connection came in on. */
    public void setServerPort(int port) {
        this.serverPort = port;
    }

    /** A read waits at most this many seconds; 0 waits without limit. */
    public void setTimeout(int seconds) {
        try {
            socket.setSoTimeout(Math.max(seconds, 0) * 1000);
        } catch (IOException e) {
            // the socket is closed
        }
    }

    public void setSecurityFlags(int flags) {
        this.securityFlags = flags;
    }

    /** The state all connections of the server share. */
    public void setSharedState(Object state) {
        this.sharedState = state;
    }

    /** The address of the peer. */
    public String getIpAddress() {
        return socket.getInetAddress().getHostAddress();
    }

    /** When the connection last received data (milliseconds). */
    public long getLastActivityTime() {
        return lastActivity;
    }

    /** Reads the connection until it ends, then leaves the server's table. */
    void read() {
        reader = Thread.currentThread();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[Math.max(1, server.getBufferSize())];
            for (int n; (n = in.read(buffer)) > 0; ) {
                lastActivity = System.currentTimeMillis();
                for (int i = 0; i < n; ) {
                    if (!lineMode) {
                        server.dispatchData(socketInfo, Arrays.copyOfRange(buffer, i, n), false);
                        break;
                    }
                    byte b = buffer[i++];
                    if (b == '\n') {
                        byte[] text = line.toByteArray();
                        line.reset();
                        int len = text.length > 0 && text[text.length - 1] == '\r' ? text.length - 1 : text.length;
                        server.dispatchData(socketInfo, Arrays.copyOf(text, len), true);
                    } else {
                        line.write(b);
                    }
                }
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            close(false, false);
            server.connectionClosed(this);
        }
    }

    /**
     * Closes the connection; finish first ends the sending side so the peer reads what was sent,
     * wait waits for the reader to end.
     */
    void close(boolean finish, boolean wait) {
        try {
            if (finish && !socket.isClosed() && !socket.isOutputShutdown()) {
                socket.shutdownOutput();
            }
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        Thread t = reader;
        if (wait && t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
