package LorbeVel;

import java.sql.SQLException;

public abstract class SqlStateException extends ConnectorException
{
	protected String sqlState;
	protected int errorCode;

	public String getSqlState()
	{
		return sqlState;
	}

	public abstract SQLException toSQLException();

	@Override
	public String toString()
	{
		// Prefers the SQL state in the text; without one the numeric error code is shown instead.
		if (!StringUtils.isEmpty(sqlState))
		{
			return "SQLState " + sqlState + ": " + getMessage();
		}
		else
		{
			return "Class " + errorCode + " error: " + getMessage();
		}
	}
}
