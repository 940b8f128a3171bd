package LorbeVel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A TCP server: listens on the local host (a host, host:port or URL; port 0 lets the system
 * choose), makes a connection object (createHandler) for every socket it accepts and hands what
 * the connections read to dispatchData. Threaded, every connection is read on a thread of its
 * own; otherwise the accepting thread reads each connection to its end before the next.
 */
abstract class SocketSessionBase {
    protected final Object owner;
    protected final Object config;
    /** The open connections by id. */
    protected final Hashtable<String, SessionBase2> connections = new Hashtable<String, SessionBase2>();
    private ServerSocket serverSocket;
    private boolean threaded;
    private boolean reuseAddress;
    private volatile boolean accepting = true;
    private int bufferSize = 8192;
    private String localHost = "";
    private int localPort;
    private int backlog;
    private int nextId;

    SocketSessionBase(Object owner, Object config) {
        this.owner = owner;
        this.config = config;
    }

    public void setThreaded(boolean threaded) {
        this.threaded = threaded;
    }

    public void setBufferSize(int size) {
        this.bufferSize = size;
    }

    int getBufferSize() {
        return bufferSize;
    }

    public void setLocalHost(String host) {
        this.localHost = host == null ? "" : host;
    }

    /** The port to listen on when the local host names none; 0 lets the system choose. */
    public void setLocalPort(int port) {
        this.localPort = port;
    }

    /** The port listened on, else the one set. */
    public int getLocalPort() {
        ServerSocket s = serverSocket;
        return s != null ? s.getLocalPort() : localPort;
    }

    /** The length of the queue of connections not yet accepted; 0 leaves the system's. */
    public void setBacklog(int backlog) {
        this.backlog = Math.max(backlog, 0);
    }

    public int getBacklog() {
        return backlog;
    }

    public void setReuseAddress(boolean reuse) {
        this.reuseAddress = reuse;
    }

    /** While false, sockets are accepted and closed at once. */
    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    public synchronized void setListening(boolean listening) throws SshException {
        if (!listening) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    // closed
                }
                serverSocket = null;
            }
            return;
        }
        if (serverSocket != null) {
            return;
        }
        String host = localHost;
        int port = localPort;
        try {
            if (host.contains("://")) {
                URI uri = new URI(host);
                host = uri.getHost();
                port = Math.max(uri.getPort(), 0);
            } else if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) {
                port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
                host = host.substring(0, host.indexOf(':'));
            }
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(reuseAddress);
            s.bind(StringUtil.isEmpty(host) ? new InetSocketAddress(port) : new InetSocketAddress(host, port), backlog);
            serverSocket = s;
        } catch (Exception e) {
            throw new SshException(e, "Could not listen on " + localHost + ": " + e.getMessage());
        }
        Thread t = ConfigurableProcessor.newThread(this::acceptLoop);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        ServerSocket s = serverSocket;
        while (s != null && !s.isClosed()) {
            Socket socket;
            try {
                socket = s.accept();
            } catch (IOException e) {
                if (!s.isClosed()) {
                    onError("", 0, e.getMessage());
                }
                return;
            }
            boolean[] accept = { accepting };
            if (accept[0]) {
                markHandled(socket.getInetAddress().getHostAddress(), socket.getPort(), accept);
            }
            if (!accept[0]) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed
                }
                continue;
            }
            SessionBase2 session;
            synchronized (connections) {
                String id = String.valueOf(++nextId);
                if (isReusable()) {
                    for (int i = 1; ; i++) {
                        if (!connections.containsKey(String.valueOf(i))) {
                            id = String.valueOf(i);
                            break;
                        }
                    }
                }
                session = createHandler(socket, id);
                connections.put(id, session);
            }
            onConnected(session.socketInfo, 0, "");
            if (threaded) {
                Thread t = ConfigurableProcessor.newThread(session::read);
                t.setDaemon(true);
                t.start();
            } else {
                session.read();
            }
        }
    }

    /**
     * Closes every connection: force closes the sockets at once, otherwise each goes through
     * releaseSession; wait waits until all have ended.
     */
    public void closeConnections(boolean force, boolean wait) {
        ArrayList<SessionBase2> open;
        synchronized (connections) {
            open = new ArrayList<SessionBase2>(connections.values());
        }
        for (SessionBase2 session : open) {
            if (force) {
                session.close(false, false);
            } else {
                releaseSession(session);
            }
        }
        while (wait && !isIdle()) {
            pause(20);
        }
    }

    /** No connection is open. */
    public boolean isIdle() {
        return connections.isEmpty();
    }

    public void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Object lookupConnection(Object id) {
        return connections.get(String.valueOf(id));
    }

    /** Stops listening and drops every connection. */
    public void reset() throws SshException {
        setListening(false);
        closeConnections(true, true);
        nextId = 0;
    }

    void connectionClosed(SessionBase2 session) {
        if (connections.containsKey(session.socketInfo)) {
            onDisconnected(session.socketInfo, 0, "");
            connections.remove(session.socketInfo);
        }
    }

    /** A connection was opened, before it is read. */
    protected void onConnected(String id, int code, String description) {
    }

    /** A connection ended, before it leaves the table. */
    protected void onDisconnected(String id, int code, String description) {
    }

    /** The server could not accept connections any more. */
    protected void onError(String id, int code, String description) {
    }

    /** The connection object of an accepted socket, with its id. */
    protected abstract SessionBase2 createHandler(Socket socket, String id);

    protected void releaseSession(Object session) {
        ((SessionBase2) session).close(true, false);
    }

    /** What a connection read (see SessionBase2). */
    protected abstract void dispatchData(String id, byte[] data, boolean end);

    /** True gives a new connection the lowest id not in use, false a new number each time. */
    protected boolean isReusable() {
        return false;
    }

    /** A socket from address and port was accepted; accept[0] false closes it. */
    protected void markHandled(String address, int port, boolean[] accept) {
    }
}
