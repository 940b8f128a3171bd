package LorbeVel;

import java.sql.SQLException;

/**
 * Creates SqlExceptions for given HttpErrorExceptions.
 */
public class SqlExceptionFactory implements SqlExceptionProvider
{
	/**
	 * Creates a SqlException for the given HttpErrorException.
	 */
	@Override
	public SQLException create(HttpErrorException httpException)
	{
		return new SqlDriverException(httpException);
	}
}
