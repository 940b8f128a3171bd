package LorbeVel;

/**
 * The <B>StatementExecutor2</B> class runs an <B>Executable</B> and notifies
 * the given <B>ProcessListener</B> of its outcome.
 */
public final class StatementExecutor2
{
	/**
	 * Work to be run by the <B>StatementExecutor2</B>.
	 */
	public interface Executable
	{
		public ResultSet2 execute () throws Exception;
	}

	// Convenience wrapper
	public static ResultSet2 execute (ProcessListener listener, Executable cmd) throws Exception {
		return executeTracked(listener, null, cmd);
	}

	/**
	 * Runs the <B>Executable</B> and passes the exception it threw (if any) and the
	 * resulting set to the listener's <B>onError()</B> method. A <B>NoOpListener</B>
	 * is not notified.
	 * @param listener the listener to notify
	 * @param prev the result reported if the <B>Executable</B> fails
	 * @param cmd the work to run
	 * @return the result of the <B>Executable</B>
	 */
	public static ResultSet2 executeTracked (ProcessListener listener, ResultSet2 prev, Executable cmd) throws Exception
	{
		// The no-op listener skips the try/finally entirely.
		if (listener instanceof NoOpListener) // short-circuit to no-op version
			return cmd.execute();

		// On failure, the listener receives the previous result together with the exception.
		ResultSet2 rs = prev;
		Exception ce = null;
		try
		{
			rs = cmd.execute();
			return rs;
		}
		catch (Exception x)
		{
			ce = x;
			throw x;
		}
		finally
		{
			// The listener runs on both success and failure; an exception it throws replaces the
			// original one.
			listener.onError(ce, rs);
		}
	}
}

// EOF
