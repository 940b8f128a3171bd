package cdata.jdbc.api;

import LorbeVel.AbstractResultSetMetaData;
import LorbeVel.Column;
import LorbeVel.DriverConnection;
import LorbeVel.Node;

import java.sql.ResultSetMetaData;

/**
 * Package-private; built only by the class factory from the column definitions and node.
 */
public class APIResultSetMetaData extends AbstractResultSetMetaData implements ResultSetMetaData
{
    APIResultSetMetaData( 
        DriverConnection con, 
        Column[] columns, 
        Node node ) 
        throws java.sql.SQLException {
        super(con, columns, node);
    }
}
