package LorbeVel;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A TCP server component (FtpServer) on SocketSessionBase: connection objects come from
 * createConnection, connection requests go to onConnectionRequest, and what a connection reads
 * goes to its onData. It keeps the connection timeouts, the log level, a state all connections
 * share.
 */
class TcpServer extends SocketSessionBase {
    /** The object the server was made for; every connection gets it. */
    protected final Object context;
    /** Shared by all connections of the server. */
    protected final Hashtable sharedState = new Hashtable();
    protected int componentType;
    private int defaultTimeout;
    private int connectionTimeout;
    private int logLevel = 1;
    private int options;
    private int securityFlags;

    TcpServer(Object listener, Object device) {
        super(listener, device);
        this.context = device;
    }

    /** Seconds a connection may stay idle before disconnectIdleConnections closes it; 0 never. */
    public int getDefaultTimeout() {
        return defaultTimeout;
    }

    public void setDefaultTimeout(int seconds) {
        this.defaultTimeout = seconds;
    }

    public void setDefaultTimeoutSeconds(int seconds) {
        setDefaultTimeout(seconds);
    }

    /** Seconds a connection's read may wait. */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int seconds) {
        this.connectionTimeout = seconds;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public int getOptions() {
        return options;
    }

    public int getSecurityFlags() {
        return securityFlags;
    }

    /** The next port after port in a list of ports and ranges ("21,3000-3010"), else the first. */
    protected int parsePortRange(String spec, int port) {
        int first = -1;
        for (String part : spec.split(",")) {
            String[] range = (part.trim().endsWith("-") ? part.trim() + "65535" : part.trim()).split("-");
            try {
                int low = Integer.parseInt(range[0].trim());
                first = first < 0 ? low : first;
                if (low > port) {
                    return low;
                }
                if (range.length > 1 && port < Integer.parseInt(range[1].trim())) {
                    return port + 1;
                }
            } catch (NumberFormatException e) {
                // not a port
            }
        }
        return first;
    }

    /** Closes the connections idle longer than getDefaultTimeout seconds. */
    public void disconnectIdleConnections() throws ComponentException {
        long limit = getDefaultTimeout() * 1000L;
        if (limit <= 0) {
            return;
        }
        for (SessionBase2 session : new ArrayList<SessionBase2>(connections.values())) {
            if (System.currentTimeMillis() - session.getLastActivityTime() > limit) {
                releaseSession(session);
            }
        }
    }

    /** Settings by name; the server itself has none, so every name reaching here is unknown. */
    protected String config(ParameterToken attr) throws ComponentException {
        throw new ComponentException(201, "Unknown configuration entry: " + attr.getName() + ".");
    }

    /** The connection object of an accepted socket. */
    protected SessionBase2 createConnection(Socket socket, String id) {
        return new SessionBase2(this, socket, context, id);
    }

    @Override
    protected SessionBase2 createHandler(Socket socket, String id) {
        return createConnection(socket, id);
    }

    /** A socket from address and port was accepted; accept[0] false closes it. */
    protected void onConnectionRequest(String address, int port, boolean[] accept) {
    }

    @Override
    protected void markHandled(String address, int port, boolean[] accept) {
        onConnectionRequest(address, port, accept);
    }

    @Override
    protected void dispatchData(String id, byte[] data, boolean end) {
        SessionBase2 session = connections.get(id);
        if (session != null) {
            session.onData(data, end);
        }
    }
}
