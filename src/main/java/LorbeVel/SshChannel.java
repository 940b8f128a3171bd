package LorbeVel;

import java.io.ByteArrayOutputStream;

/**
 * One channel of an SSH connection (RFC 4254): its type and name, the local and remote channel
 * numbers, the flow-control windows and packet sizes of both sides, and the data that waits
 * because the remote window is full.
 */
public class SshChannel
{
	private SshConnection connection;
	private final String channelType;
	private final String channelName;
	private int localId = -1;
	private int windowSize;
	private int maxPacket;
	private int remoteId = -1;
	private long remoteWindow;
	private int remoteMaxPacket;
	private boolean closed = true;
	private boolean eof;
	private boolean forwardingAllowed;
	private int dataType;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public SshChannel(SshConnection connection, String channelType, String channelName)
	{
		this.connection = connection;
		this.channelType = channelType;
		this.channelName = channelName;
	}

	public void setConnection(SshConnection connection)
	{
		this.connection = connection;
	}

	/** The channel type sent in SSH_MSG_CHANNEL_OPEN: "session", "direct-tcpip", ... */
	public String getChannelType()
	{
		return channelType;
	}

	public String getChannelName()
	{
		return channelName;
	}

	/** Opens the channel under the local number with the local window and packet size. */
	public void open(int localId, int windowSize, int maxPacket)
	{
		this.localId = localId;
		this.windowSize = windowSize;
		this.maxPacket = maxPacket;
		this.closed = false;
		this.eof = false;
	}

	/** What the peer told of its side: its channel number, window and largest packet. */
	public void setRemoteParams(int remoteId, long remoteWindow, int remoteMaxPacket)
	{
		this.remoteId = remoteId;
		this.remoteWindow = remoteWindow;
		this.remoteMaxPacket = remoteMaxPacket;
	}

	public int getLocalId()
	{
		return localId;
	}

	public int getChannelNumber()
	{
		return getLocalId();
	}

	public int getChannelId()
	{
		return getLocalId();
	}

	/** The local channel number as text, as events name the channel. */
	public String getId()
	{
		return String.valueOf(getLocalId());
	}

	public int getRemoteId()
	{
		return remoteId;
	}

	public int getRemoteChannelId()
	{
		return getRemoteId();
	}

	public int getWindowSize()
	{
		return windowSize;
	}

	public int getMaxPacket()
	{
		return maxPacket;
	}

	public long getRemoteWindow()
	{
		return remoteWindow;
	}

	/** The peer granted more window (SSH_MSG_CHANNEL_WINDOW_ADJUST). */
	public synchronized void adjustRemoteWindow(long bytes)
	{
		remoteWindow += bytes;
	}

	/**
	 * Takes from the remote window what may be sent now of wanted bytes: no more than the window,
	 * the peer's largest packet and maxPacket.
	 */
	public synchronized int consume(int wanted, int maxPacket)
	{
		long allowed = Math.min(wanted, remoteWindow);
		if (remoteMaxPacket > 0)
			allowed = Math.min(allowed, remoteMaxPacket);
		if (maxPacket > 0)
			allowed = Math.min(allowed, maxPacket);
		if (allowed < 0)
			allowed = 0;
		remoteWindow -= allowed;
		return (int) allowed;
	}

	/** Keeps data that can't be sent until the peer widens the window. */
	public synchronized void appendData(byte[] data, int offset, int length)
	{
		pending.write(data, offset, length);
	}

	public synchronized int getPendingSize()
	{
		return pending.size();
	}

	public synchronized boolean hasPendingData()
	{
		return pending.size() > 0;
	}

	/** Takes the waiting data out. */
	public synchronized byte[] takePendingData()
	{
		byte[] data = pending.toByteArray();
		pending.reset();
		return data;
	}

	/** 0 for channel data, 1 for extended (stderr) data of the last data received. */
	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public boolean isForwardingAllowed()
	{
		return forwardingAllowed;
	}

	public void setForwardingAllowed(boolean forwardingAllowed)
	{
		this.forwardingAllowed = forwardingAllowed;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isEof()
	{
		return eof;
	}

	public void setEof(boolean eof)
	{
		this.eof = eof;
	}

	/** Closes the channel locally and drops the data still waiting. */
	public synchronized void close()
	{
		closed = true;
		pending.reset();
	}
}
