package LorbeVel;

import java.sql.SQLException;

/**
 * The result set of a stored procedure call: the rows the procedure returned, read like the rows
 * of a query.
 */
public abstract class AbstractSpResultSet extends DriverResultSet {
	protected AbstractSpResultSet(CacheResultSet rows, DriverConnection connection) throws SQLException {
		super(rows, connection);
	}
}
