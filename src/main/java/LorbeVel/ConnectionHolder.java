package LorbeVel;

import java.sql.Connection;

/**
 * Handed to a ConnectionProvider, which may put in the connection to use and say whether the data
 * access owns it (closes it) and whether it supports transactions.
 */
public class ConnectionHolder
{
    public Connection connection;
    public boolean owned;
    public boolean supportsTx;

    public ConnectionHolder(Connection connection)
    {
        this.connection = connection;
    }
}
