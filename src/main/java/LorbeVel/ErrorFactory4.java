package LorbeVel;

/**
 * Maps core error codes to fixed messages and builds exceptions of category CORE from them.
 */
public class ErrorFactory4
{
	public static Exception createException( int errorCode )
	{
		return ErrorFactory5.create( ErrorCategory.CORE, getMessage( errorCode ) );
	}

	/**
	 * The detail is appended after a colon, for example "The connection is already open.:abc".
	 */
	public static Exception createExceptionWithDetail( int errorCode, String detail )
	{
		return ErrorFactory5.create( ErrorCategory.CORE, getMessage( errorCode ) + ":" + detail );
	}

	/**
	 * Unknown codes give an empty string, so the created exception then has an empty message or
	 * one that starts with a colon.
	 */
	public static String getMessage( int errorCode )
	{
		switch ( errorCode )
		{
		case 101:
			return "The command could not be executed within the specified timeout.";

		case 200:
			return "The connection is already open.";

		case 201:
			return "Cannot execute a command on a closed connection.";

		case 240:
			return "You must specify a connection object before executing the command.";

		case 300:
			return "Cannot read a closed data reader.";

		case 301:
			return "Cannot access values on result set without calling Read() at least once.";

		case 302:
			return "Cannot read past the last record in the result set.";

		case 401:
			return "Unable to resolve the function name.";

		case 402:
			return "Cannot execute the command. SQL join is not supported.";

		case 403:
			return "SQL Server requires OrderBy clause to be set when Limit is used.";
			
		case 404:
			return "The cache database selected does not support for renaming a table.";
		
		case 405:
			return "The primary key must be specified to make changes.";
			
		case 406:
			return "The auto-increment field must be a primary key.";
			
		case 407:
			return "The table can only have one auto-increment field.";
			
		case 408:
			return "The auto-increment field must be an integer.";
			
		case 409:
			return "The table can only have one primary key when there is a auto-increment field.";
			
		case 450:
			return "The specified command cannot be executed when offline.";
			
		default:
			return "";
		}
	}
}
