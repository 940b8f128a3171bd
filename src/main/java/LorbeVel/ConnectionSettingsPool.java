package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The pool ConnectionManager keeps for a connection string with UseConnectionPooling on. It keeps
 * at least PoolMinSize and at most PoolMaxSize open connections; a request waits up to
 * PoolWaitTime seconds for one to come free, and a free connection unused for PoolIdleTimeout
 * seconds is closed while more than PoolMinSize are open.
 */
class ConnectionSettingsPool {
    private final String provider;
    private final String poolKey;
    private final String connectionString;
    private final Hashtable<String, ?> params;
    private final int maxSize;
    private final int minSize;
    private final long waitMillis;
    private final long idleMillis;
    /** Free connections, the most recently used first. */
    private final LinkedList<ConnectionSettings2> idle = new LinkedList<ConnectionSettings2>();
    /** Open connections of the pool, free or in use. */
    private int count;
    private ValueFactory factory;
    private ListenerHolder listener;
    private boolean closed;

    /**
     * @param params the connection settings by lower-case name; each is set on the connections the
     *            pool opens
     */
    ConnectionSettingsPool(String provider, String poolKey, String connectionString, Hashtable<String, ?> params) {
        this.provider = provider;
        this.poolKey = poolKey;
        this.connectionString = connectionString;
        this.params = params;
        this.maxSize = Math.max(1, setting("poolmaxsize", 100));
        this.minSize = Math.min(maxSize, Math.max(0, setting("poolminsize", 1)));
        this.waitMillis = setting("poolwaittime", 60) * 1000L;
        this.idleMillis = setting("poolidletimeout", 60) * 1000L;
    }

    private int setting(String name, int defaultValue) {
        Object value = params.get(name);
        return value == null ? defaultValue : StringUtils.toInt(value.toString(), defaultValue);
    }

    public synchronized void setFactory(ValueFactory factory) {
        this.factory = factory;
    }

    public synchronized void setListener(ListenerHolder listener) {
        this.listener = listener;
    }

    /** Opens the minimum number of connections. */
    public synchronized void start() throws Exception {
        while (!closed && count < minSize)
            idle.add(open());
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * A free connection, or a new one while fewer than the maximum are open; otherwise waits for
     * one to be released. Null when the pool is closed meanwhile; an error when the wait time
     * passes.
     */
    public synchronized ConnectionSettings2 acquire() throws Exception {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (!closed) {
            closeIdle();
            if (!idle.isEmpty()) {
                ConnectionSettings2 connection = idle.removeFirst();
                connection.setLastUsed(System.currentTimeMillis());
                return connection;
            }
            if (count < maxSize)
                return open();
            long left = deadline - System.currentTimeMillis();
            if (left <= 0)
                throw new ConnectorException(provider, "No pooled connection came free within " + (waitMillis / 1000) + " seconds (PoolWaitTime).");
            wait(left);
        }
        return null;
    }

    /** Gives a connection back; once the pool is closed it is closed instead. */
    public synchronized void release(ConnectionSettings2 connection) {
        if (closed) {
            discard(connection);
            return;
        }
        connection.setLastUsed(System.currentTimeMillis());
        idle.addFirst(connection);
        notifyAll();
    }

    /** Closes the free connections; those in use are closed when they are released. */
    public synchronized void close() {
        closed = true;
        while (!idle.isEmpty())
            discard(idle.removeFirst());
        notifyAll();
    }

    private ConnectionSettings2 open() throws Exception {
        ConnectionSettings2 connection = factory == null ? new ConnectionSettings2(provider) : factory.create(provider);
        connection.setConnectionString(connectionString);
        connection.setPoolKey(poolKey);
        connection.setPool(this);
        for (Enumeration<String> names = params.keys(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            connection.setProperty(name, params.get(name));
        }
        if (factory != null)
            factory.apply(connection);
        connection.open();
        count++;
        if (listener != null)
            listener.onOpened(connection);
        return connection;
    }

    private void closeIdle() {
        long now = System.currentTimeMillis();
        for (Iterator<ConnectionSettings2> it = idle.descendingIterator(); it.hasNext() && count > minSize; ) {
            ConnectionSettings2 connection = it.next();
            if (now - connection.getLastUsed() >= idleMillis) {
                it.remove();
                discard(connection);
            }
        }
    }

    private void discard(ConnectionSettings2 connection) {
        count--;
        connection.close();
        if (listener != null)
            listener.onClosed(connection);
    }
}
