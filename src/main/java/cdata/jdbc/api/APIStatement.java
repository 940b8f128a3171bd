package cdata.jdbc.api;

import LorbeVel.AbstractStatement;
import LorbeVel.DriverConnection;

import java.sql.SQLException;

public class APIStatement
    extends AbstractStatement
    implements java.sql.Statement 
{
    public APIStatement(
        DriverConnection connection,
        int resultSetType,
        int resultSetConcurrency,
        int resultSetHoldability)
        throws java.sql.SQLException {
        // The fixed 2 is passed to the base constructor alongside the caller's settings.
        super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    
    /**
     * Always reports forward-only, whatever type was asked for at creation.
     */
    @Override
    public int getResultSetType()
		throws SQLException {
		// scrollable is not supported
		return java.sql.ResultSet.TYPE_FORWARD_ONLY;
	}    
}
