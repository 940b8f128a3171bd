package cdata.jdbc.api;

import LorbeVel.AbstractSpResultSet;
import LorbeVel.CacheResultSet;
import LorbeVel.DriverConnection;

import java.sql.ResultSet;

/**
 * Result set for stored procedure output; package-private like APIResultSet.
 */
public class APISPResultSet extends AbstractSpResultSet implements ResultSet
{
    APISPResultSet(CacheResultSet cache, DriverConnection con) throws java.sql.SQLException {
        super(cache, con);
    }
}
