package cdata.jdbc.api;

import LorbeVel.DriverResultSet;
import LorbeVel.CacheResultSet;
import LorbeVel.DriverConnection;

import java.sql.ResultSet;

/**
 * Plain result set over cached rows; package-private so only the class factory creates it.
 */
public class APIResultSet extends DriverResultSet implements ResultSet
{
    APIResultSet(CacheResultSet cache, DriverConnection con) throws java.sql.SQLException {
        super(cache, con);
    }
}
