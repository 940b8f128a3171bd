package cdata.jdbc.api;

import LorbeVel.PooledLogicalConnection;
import LorbeVel.SqlErrors;

import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * <p>
 * The APIPooledConnection wraps a physical connection for use in a pooled
 * environment and hands out a single logical connection over it.
 * </p>
 */
public class APIPooledConnection implements PooledConnection
{
    /**
     * Vector is used, but every access is still wrapped in synchronized(listeners) so iteration in
     * fireConnectionEvent cannot interleave with add, remove or clear.
     */
    private final Vector<ConnectionEventListener>   listeners = new Vector<ConnectionEventListener>();

    /**
     * The underlying physical connection.
     */
    private java.sql.Connection physicalConnection;
    /**
     * Created lazily on the first getConnection call and reused afterwards; null until then and
     * after close.
     */
    private java.sql.Connection logicalConnection;

    /**
     * <p>
     * Constructor for the APIPooledConnection.
     * </p>
     * 
     * @param connection Physical JDBC connection.
     */
    APIPooledConnection(java.sql.Connection connection) throws SQLException
    {
        this.physicalConnection = connection;
        this.logicalConnection  = null;
    }

    /**
     * Repeated calls return the same logical connection until it or this is closed. A null physical connection
     * only notifies listeners with event 2 and does not throw, so the logical connection is still
     * built over null.
     */
    @Override
    public java.sql.Connection getConnection() throws SQLException
    {
        // report an error to the listeners if there is no physical connection
        if (this.physicalConnection == null)
            this.fireConnectionEvent(
                2,
                new Exception("Invalid physical connection."));

        // obtain a logical connection to returned to the user of
        // of this connection pooler.
        if (this.logicalConnection == null || this.logicalConnection.isClosed())
            this.logicalConnection =
                new PooledLogicalConnection(
                    this.physicalConnection,
                    this);                   // the listener to notify when complete

        return logicalConnection;
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        // synchronization used to ensure dispose and adding are not intermixed
        synchronized (this.listeners)
        {
            // append the reference to the events list
            this.listeners.add(listener);
        }
    }

    /**
     * Closes the logical connection before the physical one, then drops all listeners. Calling
     * close twice is harmless because both fields are set to null.
     */
    @Override
    public void close() throws SQLException
    {
        // synchronization used to ensure dispose and adding are not intermixed
        synchronized (this)
        {
            // ensure all of the internals are properly destroyed and
            // released, leaving the object ready for GC
            if (null != logicalConnection)
            {
                this.logicalConnection.close();
                // Cleared only after close returns; if close throws, the field keeps its old
                // value.
                this.logicalConnection = null;
            }

            if (null != physicalConnection)
            {
                this.physicalConnection.close();
                this.physicalConnection = null;
            }
        }
        
        // synchronization used to ensure dispose and adding are not intermixed
        synchronized (this.listeners)
        {
            // Cleared after the connections close, so listeners get no closed event from this
            // method.
            this.listeners.clear();
        }
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        // synchronization used to ensure dispose and adding are not intermixed
        synchronized (this.listeners)
        {
            // remove the provided listener
            this.listeners.remove(listener);
        }
    }

	/**
	 * Statement event listeners are not supported; both methods always throw.
	 */
	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

    // notifies all listeners of a closed (1) or failed (2) connection

    public void fireConnectionEvent(int eventType, Exception wrappedException)
    {
        // A new ConnectionEvent is built for each listener, wrapping the exception as an
        // SQLException. Event types other than 1 or 2 notify no one; null entries are skipped.
        synchronized(this.listeners)
        {
            // Loop through each ConnectionEventListener of the pool ...
            for (int i = 0; i < this.listeners.size(); i++)
            {
                ConnectionEventListener poolObject =
                    this.listeners.elementAt(i);

                if (poolObject != null)
                {
                    // Instantiate a ConnectionEvent object ...
                    ConnectionEvent poolEvent =
                        new ConnectionEvent(this, SqlErrors.toSqlException(wrappedException));

                    // Call Method of Connection Pool...
                    switch (eventType)
                    {
                        case 1:
                        {
                            poolObject.connectionClosed(poolEvent);
                            break;
                        }
                        case 2:
                        {
                            poolObject.connectionErrorOccurred(poolEvent);
                            break;
                        }
                    }
                }
            }
        }
    }
}
