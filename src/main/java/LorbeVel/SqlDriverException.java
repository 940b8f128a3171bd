package LorbeVel;

import cdata.jdbc.api.IDriverSQLException;

/**
 * Wraps an HTTP failure so that it is also exposed through the driver's SQL exception interface.
 */
public class SqlDriverException
	extends DriverException
	implements IDriverSQLException {

	public SqlDriverException (
		HttpException ex) {
		super (ex);
	}
}
