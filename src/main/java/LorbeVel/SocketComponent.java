package LorbeVel;

/**
 * Base of the components that talk over their own sockets: the socket helper they open and set
 * up sockets with, whether their worker threads are daemon threads, the count of bytes they have
 * sent and received, their log level and the errors their workers report.
 */
public class SocketComponent extends MimeBase
{
	/** Whether the component's worker threads are daemon threads. */
	protected boolean daemon = true;

	/** Opens and sets up the component's sockets. */
	protected final SocketHelper socketHelper = new SocketHelper();

	/** The data a packet starts with before anything is set to send. */
	protected byte[] sendBuffer = EMPTY_BYTES;

	private long bytesTransferred;

	private int logLevel = 1;

	/** The timeout of an action, in units of timeoutUnitMillis; 0 for none. */
	protected int timeoutUnits = 0;

	/** The length of one timeout unit: a second. */
	protected int timeoutUnitMillis = 1000;

	public SocketComponent(Object context)
	{
		super(context);
	}

	/** Counts bytes sent or received. */
	protected void addBytesTransferred(int count)
	{
		synchronized (lock)
		{
			bytesTransferred += count;
		}
	}

	public long getBytesTransferred()
	{
		synchronized (lock)
		{
			return bytesTransferred;
		}
	}

	public void setLogLevel(int level)
	{
		logLevel = level;
	}

	public int getLogLevel()
	{
		return logLevel;
	}

	/** Sets the timeout of an action, in seconds; 0 for none. */
	public void setInterval(int units)
	{
		timeoutUnits = units;
	}

	/** Waits on the component's lock (which the caller holds) for at most millis ms or a notify. */
	protected void waitFor(int millis)
	{
		try
		{
			lock.wait(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** Called when an action runs out of time; components cancel it. */
	void onTimeout()
	{
	}

	/** Called when the action of the id failed; components tell their listener. */
	public void notifyFailure(int id, String message)
	{
	}

	/** Called with an error a worker met; components pass it to their listener. */
	public void reportError(int errorCode, String description)
	{
		onError(errorCode, description);
	}
}
