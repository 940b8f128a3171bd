package LorbeVel;

/**
 * Error carrying a numeric code, optionally with a cause.
 */
class ApiException
	extends SshException
{
	/**
	 * Creates an exception with the given error code.
	 * @param errorCode The error code.
	 * @param message The error message.
	 */
	ApiException(int errorCode, String message )
	{
		super( errorCode, message );
	}


	/**
	 * Creates an exception with the given cause and error code.
	 * @param cause The exception that caused this one.
	 * @param errorCode The error code.
	 * @param message The error message.
	 */
	ApiException( Throwable cause, int errorCode, String message )
	{
		super( cause, errorCode, message );
	}


}
