package LorbeVel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * UDP connection control.
 */
public class UdpControl extends SocketComponent
{
	// 1 = inactive, 2 = active
	private int controlState = 1;
	/**
	 * Only set when the handler passed in implements KeyEventListener; otherwise events are
	 * dropped.
	 */
	private KeyEventListener listener;
	private DatagramSocket socket = null;
	private DatagramPacket packet;
	private ReceiveThread receiver;
	private String remoteHost = "";
	private int remotePort = 0;
	private String localHost = "";
	private int localPort = 0;
	private int inBufferSize = 2048;
	private int outBufferSize = 2048;
	private boolean acceptData = true;
	private boolean useConnection = false;
	private boolean reservedFlag = false;
	private int maxPacketSize = 2048;
	protected int logLevel = 1;
	private boolean shareLocalPort = false;
	private boolean keepSocketActive = false;
	private boolean remoteHostReady = false;
	protected boolean delayHostResolution = false;

	/**
	 * Construct a new instance associated with the given event handler which receives data and error information
	 * 
	 * @param eventHandler event handler (if none, pass in <i>null</i>)
	 * @param user passed on to the base class (if none, pass in <i>null</i>)
	 */
	public UdpControl(Object eventHandler, Object user)
	{
		super(user);
		// Associate the handler
		if (eventHandler instanceof KeyEventListener)
			this.listener = (KeyEventListener)eventHandler;
	}

	/**
	 * Route pending property requests to UDP-related connection properties
	 */
	@Override
	protected String processProperty(ParameterToken prop) throws SshException
	{
		// Each property is read when the token has no value and set otherwise; a setter path
		// returns an empty string.
		if (prop.nameEquals("QOSFlags"))
		{
			if (!prop.isValueless())
				setQOSFlags(prop.asInt());
			else
				return "" + getQosFlags();
		}
		else if (prop.nameEquals("ShareLocalPort"))
		{
			if (!prop.isValueless())
				setShareLocalPort(prop.asBoolean());
			else
				return "" + getShareLocalPort();
		}
		else if (prop.nameEquals("UseConnection"))
		{
			if (!prop.isValueless())
				setUseConnection(prop.asBoolean());
			else
				return "" + getUseConnection();
		}
		else if (prop.nameEquals("MaxPacketSize"))
		{
			if (!prop.isValueless())
				setMaxPacketSize(prop.asInt());
			else
				return "" + getMaxPacketSize();
		}
		else if (prop.nameEquals("InBufferSize"))
		{
			if (!prop.isValueless())
				setInBufferSize(prop.asInt());
			else
				return "" + getInBufferSize();
		}
		else if (prop.nameEquals("OutBufferSize"))
		{
			if (!prop.isValueless())
				setOutBufferSize(prop.asInt());
			else
				return "" + getOutBufferSize();
		}
		else if (prop.nameEquals("AbsoluteTimeout"))
			; // accepted and ignored
		else if (prop.nameEquals("SocketHandle"))
		{
			if (!prop.isValueless())
				setSocketHandle(prop.getValue());
			else
				return "" + getSocketHandle();
		}
		else if (prop.nameEquals("TimeToLive"))
		{
			if (prop.isValueless())
				return "" + getTimeToLive();
			else
				setTimeToLive(prop.asInt());
		}
		else if (prop.nameEquals("KeepSocketActive"))
		{
			if (!prop.isValueless())
				keepSocketActive = prop.asBoolean();
			else
				return keepSocketActive ? "True" : "False";
		}
		else if (prop.nameEquals("LocalHost"))
		{
			if (prop.isValueless())
				return getLocalHost();
			else
				setLocalHost(prop.getValue());
		}
		else if (prop.nameEquals("LocalPort"))
		{
			if (prop.isValueless())
				return "" + getLocalPort();
			else
				setLocalPort(prop.asInt());
		}
		else if (prop.nameEquals("LogLevel"))
		{
			if (prop.isValueless())
				return "" + getLogLevel();
			else
				setLogLevel(prop.asInt());
		}
		else if (prop.nameEquals("AcceptData"))
		{
			if (prop.isValueless())
				return "" + getAcceptData();
			else
				setAcceptData(prop.asBoolean());
		}
		else if (prop.nameEquals("DataToSend") && !prop.isValueless())
			setDataToSend(StringUtil.toBytes(prop.getValue()));
		else if (prop.nameEquals("DelayHostResolution"))
		{
			if (prop.isValueless())
				return delayHostResolution ? "True" : "False";
			else
				delayHostResolution = prop.asBoolean();
		}
		else
			return super.processProperty(prop);
		return "";
	}

	// ////////////////////////////////////////////////////////////////
	// Properties
	// ////////////////////////////////////////////////////////////////
	/**
	 * Specify the DatagramSocket to use internally.
	 */
	public void setSocketHandle(Object handle) throws SshException
	{
		socket = (DatagramSocket)handle;
	}

	/**
	 * Return the DatagramSocket currently in use.
	 */
	public Object getSocketHandle()
	{
		return socket;
	}

	/**
	 * Write the specified data immediately - convenience method equivalent to sendBytes.
	 * 
	 * @param bytes bytes to send
	 * @throws SshException
	 */
	public void setDataToSend(byte[] bytes) throws SshException
	{
		sendBytes(bytes);
	}

	/**
	 * The TimeToLive (TTL) value for outgoing packets on this socket. Currently unimplemented.
	 */
	public int getTimeToLive()
	{
		return 0;
	}

	/**
	 * The TimeToLive (TTL) value for outgoing packets on this socket. Currently unimplemented.
	 */
	public void setTimeToLive(int timeToLive) throws SshException
	{
		throw new SshException(702, "SetTimeToLive not yet implemented.");
	}

	/**
	 * The QOS (quality of service) flags for this UDP connection. Currently not implemented.
	 */
	public int getQosFlags()
	{
		return 0;
	}

	/**
	 * The QOS (quality of service) flags for this UDP connection. Currently not implemented.
	 */
	public void setQOSFlags(int qosFlags) throws SshException
	{
		throw new SshException(702, "SetQOSFlags not yet implemented.");
	}

	// ////////////////////////////////////////////////////////////////
	// ControlInformation Methods
	// ////////////////////////////////////////////////////////////////
	/**
	 * <ul>
	 * <li>Starts or stops the operation of the control
	 * <li>Activating an already active control is an error; deactivating an inactive control does nothing
	 * </ul>
	 * 
	 * @param activate
	 */
	public void setActive(boolean activate) throws SshException
	{
		// The state check and the start are done under one lock so two callers cannot both
		// activate.
		synchronized (lock)
		{
			if (activate)
			{
				if (controlState == 2)
					throw new SshException(104, "Control is already Active.");

				startControl();
			}
			else
			{
				// Deactivating an inactive control is a no-op.
				if (controlState == 2)
					stopControl();
			}
		}

	}

	/**
	 * Indicates whether or not the control object is operating
	 */
	public boolean isActive()
	{
		return (controlState == 2);
	}

	/**
	 * Starts the Control and makes it ready for sending data.
	 * 
	 */
	private void startControl() throws SshException
	{
		// controlState becomes 2 only after the socket is open and the receiver started; on an I/O
		// failure everything is torn down again.
		try
		{
			openSocket();
			receiver = new ReceiveThread(daemon);
			receiver.start();
			controlState = 2;
		}
		catch (IOException ioe)
		{
			stopControl();
			throw new SshException(ioe);
		}
	}

	private void openSocket() throws IOException
	{
		// Any socket left from an earlier start or set through SocketHandle is closed and
		// replaced.
		if (socket != null)
		{
			socket.close();
			socket = null;
		}
		// An empty LocalHost binds to all local addresses by passing a null address.
		InetAddress localAddress = localHost.length() == 0 ? null : InetAddress.getByName(localHost);
		InetAddress remoteAddress = InetAddress.getByName(remoteHost);
		// Socket w/ shareLocalPort params
		socket = socketHelper.createSocket(localAddress, localPort, shareLocalPort);
		// Reset the share flag to what the socket actually supports
		shareLocalPort = socketHelper.isPortShared(socket);
		// The 100 ms timeout lets the receive loop wake regularly to pick up buffer changes and
		// stop requests.
		socket.setSoTimeout(100);
		// Do we connect? If so, the remote port must be non-zero
		if (useConnection)
		{
			// A connected socket needs a real remote port; 0 is rejected here.
			if (remotePort == 0)
				throw new SshException(116,
					"RemotePort can't be zero. Please specify a valid service port number.");
			socketHelper.connect(socket, remoteAddress, remotePort);
		}
		// Set buffer size properties
		socketHelper.setSendBufferSize(socket, outBufferSize);
		socketHelper.setReceiveBufferSize(socket, inBufferSize);
		// One packet is reused for every send; setRemoteHost and setRemotePort update it in place
		// while active.
		packet = new DatagramPacket(sendBuffer, 0, remoteAddress, remotePort);
	}

	private void stopControl()
	{
		// The state changes first so readers of isActive see the control as stopped before
		// teardown.
		controlState = 1;

		if (receiver != null)
		{
			// Stopping the receiver wakes any thread waiting on acceptData so it can exit.
			receiver.stop();
			receiver = null;
		}

		if (socket != null)
			socket.close();
		socket = null;
		packet = null;
	}

	// ////////////////////////////////////////////////////////////////
	// Properties
	// ////////////////////////////////////////////////////////////////
	/**
	 * <p>
	 * Whether or not to connect the socket to the remote host and port when the control is activated.
	 * <p>
	 * Default is false. Cannot be changed while the control is active.
	 */
	public void setUseConnection(boolean useConnection) throws SshException
	{
		synchronized (lock)
		{
			if (controlState == 2)
				throw new SshException(117, "Cannot change UseConnection while control is Active.");
			this.useConnection = useConnection;
		}
	}

	/**
	 * Whether or not to connect the socket to the remote host and port when the control is activated.
	 * 
	 * @see #setUseConnection
	 */
	public boolean getUseConnection()
	{
		return useConnection;
	}

	/**
	 * <p>
	 * Set to false to pause delivery of received data.
	 * <p>
	 * While AcceptData is false, the receive thread holds the received packet and waits until AcceptData is set back
	 * to true or the control is deactivated.
	 */
	public void setAcceptData(boolean flowControl)
	{
		synchronized (lock)
		{
			acceptData = flowControl;
			// Wakes the receive thread that may be waiting for AcceptData to turn true.
			CommonUtil.notifyWaiters(lock);
		}
	}

	/**
	 * Indicate whether received data is delivered
	 * 
	 * @see #setAcceptData
	 */
	public boolean getAcceptData()
	{
		return acceptData;
	}

	/**
	 * Not currently used.
	 */
	public void setMaxPacketSize(int maxPacketSize) throws SshException
	{
		synchronized (lock)
		{
			if (controlState == 2)
				throw new SshException(112,
					"Cannot change the MaxPacketSize while control is Active.");
			this.maxPacketSize = maxPacketSize;
		}
	}

	/**
	 * Not currently used.
	 */
	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	// ////////////////////////////////////////////////////////////////
	// Methods
	// ////////////////////////////////////////////////////////////////
	/**
	 * Send the given range of data. If the control is not Active, an error will occur.
	 */
	public void sendData(byte[] data, int offset, int length) throws SshException
	{
		// A null array or zero length is silently ignored, even when the control is inactive.
		if (data == null || length == 0)
			return;

		synchronized (lock)
		{
			if (controlState != 2)
				throw new SshException(109, "Control must be Active for this operation.");

			try
			{
				// Sends reuse the shared packet, so the lock keeps concurrent sends from mixing
				// data.
				socketHelper.setPacketData(packet, data, offset, length);
				socket.send(packet);
				addBytesTransferred(length);
			}
			catch (IOException e)
			{
				throw new SshException(e);
			}
		}
	}

	/**
	 * Write the specified bytes to the remote host and port.
	 * 
	 * @param bytes bytes to send
	 * @throws SshException
	 * @see #sendData
	 */
	public void sendBytes(byte[] bytes) throws SshException
	{
		if (bytes == null || bytes.length == 0)
			return;
		sendData(bytes, 0, bytes.length);
	}

	/**
	 * Get the current value of the ShareLocalPort flag
	 */
	public boolean getShareLocalPort()
	{
		return shareLocalPort;
	}

	/**
	 * Indicate if more than 1 concurrent connection should be allowed to bind the same local port
	 */
	public void setShareLocalPort(boolean value) throws SshException
	{
		synchronized (lock)
		{
			if (controlState == 2)
				throw new SshException(113,
					"Cannot change ShareLocalPort option while the control is Active.");
			shareLocalPort = value;
		}
	}

	/**
	 * Sets the size of the receive buffer. If the control is active, the socket's receive buffer is changed
	 * immediately. <br>
	 * Default Value: 2048
	 **/
	public void setInBufferSize(int inBufferSize) throws SshException
	{
		synchronized (lock)
		{
			if (controlState == 2)
			{
				try
				{
					// The live socket is updated first, so the stored size changes only if that
					// succeeds.
					socketHelper.setReceiveBufferSize(socket, inBufferSize);
				}
				catch (SocketException e)
				{
					throw new SshException(e);
				}
			}
			this.inBufferSize = inBufferSize;
		}
	}

	/**
	 * Get the current receive buffer size.
	 * 
	 * @see #setInBufferSize
	 */
	public int getInBufferSize()
	{
		return inBufferSize;
	}

	/**
	 * Sets the size of the send buffer. If the control is active, the socket's send buffer is changed immediately. <br>
	 * Default value: 2048
	 */
	public void setOutBufferSize(int outBufferSize) throws SshException
	{
		synchronized (lock)
		{
			if (controlState == 2)
			{
				try
				{
					socketHelper.setSendBufferSize(socket, outBufferSize);
				}
				catch (SocketException se)
				{
					throw new SshException(se);
				}
			}
			this.outBufferSize = outBufferSize;
		}
	}

	public int getOutBufferSize()
	{
		return outBufferSize;
	}

	/**
	 * Set the local log level.
	 */
	@Override
	public void setLogLevel(int level)
	{
		logLevel = level;
	}

	/**
	 * Get the local log level.
	 */
	@Override
	public int getLogLevel()
	{
		return logLevel;
	}

	/**
	 * <p>
	 * The local address to bind to. An empty value binds to all local addresses. While the control is active, the
	 * address of the bound socket is returned.
	 * <p>
	 * To change the value of this property, the control must be inactive.
	 * 
	 * @param host host
	 */
	public void setLocalHost(String host) throws SshException
	{
		synchronized (lock)
		{
			if (controlState == 2)
				throw new SshException(107,
					"Cannot change the LocalHost while control is Active.");
			localHost = (host == null) ? "" : host;
		}
	}

	public String getLocalHost()
	{
		synchronized (lock)
		{
			// While active the bound socket address is returned, not the configured value.
			if (controlState == 2)
				return socket.getLocalAddress().getHostAddress();
			return localHost;
		}
	}

	/**
	 * <p>
	 * The local port number to use. While the control is active, the port of the bound socket is returned.
	 * <p>
	 * To change the value of this property, the control must be inactive.
	 */
	public void setLocalPort(int port) throws SshException
	{
		synchronized (lock)
		{
			if (controlState == 2)
				throw new SshException(106,
					"Cannot change the LocalPort while control is Active.");
			localPort = port;
		}
	}

	public int getLocalPort()
	{
		synchronized (lock)
		{
			if (controlState == 2)
				return socket.getLocalPort();
			return localPort;
		}
	}

	/**
	 * <p>
	 * The DNS or IP address of the destination host.
	 * <p>
	 * While the control is active it can only be changed if UseConnection is false.
	 * 
	 * @param host host
	 */
	public void setRemoteHost(String host) throws SshException
	{
		synchronized (lock)
		{
			// Indicate that the remote host is not ready for use
			remoteHostReady = false;

			host = host != null ? host : "";
			if (controlState == 2)
			{
				if (useConnection)
					throw new SshException(114, "Cannot change the RemoteHost when control is Active.");
				try
				{
					// While active, resolution happens immediately and an unknown host throws,
					// leaving remoteHost unchanged.
					packet.setAddress(InetAddress.getByName(host));
					remoteHostReady = true;
				}
				catch (UnknownHostException uhe)
				{
					throw new SshException(uhe);
				}
			}

			remoteHost = host;
		}
	}

	/**
	 * Returns current RemoteHost setting.
	 */
	public String getRemoteHostField()
	{
		return remoteHost;
	}

	/**
	 * Returns current RemoteHost setting.
	 */
	public String getRemoteHostName()
	{
		return remoteHost;
	}

	/**
	 * Returns RemoteHost as an IP address while active, else the setting.
	 */
	public String getRemoteAddressString()
	{
		return resolveRemoteHost();
	}

	/**
	 * Returns RemoteHost as an IP address while active, else the setting.
	 */
	public String resolveRemoteHost()
	{
		// Reads the packet without the lock; while active this reflects the last address set on
		// the shared packet.
		if (controlState == 2)
			return packet.getAddress().getHostAddress();
		return remoteHost;
	}

	/**
	 * <p>
	 * The remote port number.
	 * <p>
	 * Default value: 0 <br>
	 * While the control is active it can only be changed if UseConnection is false.
	 */
	public void setRemotePort(int port) throws SshException
	{
		synchronized (lock)
		{
			if (controlState == 2)
			{
				if (useConnection)
					throw new SshException(115, "You cannot change the RemotePort when control is Active.");
				packet.setPort(port);
			}
			remotePort = port;
		}
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	// ////////////////////////////////////////////////////////////////
	// Event Handlers
	// ////////////////////////////////////////////////////////////////

	/**
	 * Data received event.
	 */
	public void onData(byte[] bytes, String sourceHost, int sourcePort)
	{
		if (listener != null)
		{
			listener.onDataReceived(bytes, sourceHost, sourcePort);
		}
	}

	/**
	 * Error reporting event.
	 */
	@Override
	public void reportError(int errorCode, String description)
	{
		if (listener != null)
			listener.onStatus(errorCode, description);
	}

	@Override
	void dispose()
	{
		synchronized (lock)
		{
			super.dispose();
			try
			{
				// Errors from deactivating during dispose are ignored.
				setActive(false);
			}
			catch (SshException e)
			{
			}
		}
	}

	// ////////////////////////////////////////////////////////////////
	// Receive
	/**
	 * Runtime for a thread to read the incoming data stream.
	 */

	class ReceiveThread implements Runnable
	{
		private boolean running = true;
		/**
		 * The thread is created with the runnable but not started until start.
		 */
		private Thread thread = ConfigurableProcessor.newThread(this);

		public ReceiveThread(boolean daemon)
		{
			thread.setDaemon(daemon);
		}

		public void start()
		{
			thread.start();
		}

		/**
		 * Causes the receive thread to exit.
		 */
		void stop()
		{
			running = false;
			CommonUtil.notifyWaiters(lock);
		}

		/**
		 * Main receive thread routine. Receive data and pass any received data to the onData handler.
		 */
		@Override
		public void run()
		{
			DatagramPacket localpacket;
			DatagramSocket dgsocket;
			int buflen;
			// Buffer size and socket are captured under the lock so the loop starts from a
			// consistent view.
			synchronized (lock)
			{
				if (!running)
					return;
				buflen = inBufferSize;
				localpacket = new DatagramPacket(new byte[inBufferSize], inBufferSize);
				dgsocket = socket;
			}

			for (;;)
			{
				try
				{
					synchronized (lock)
					{
						/*
						 * If the In Buffer has changed, adjust the datagram and buffer
						 */
						if (inBufferSize < buflen)
						{
							localpacket.setLength(inBufferSize);
						}
						else if (inBufferSize > buflen)
						{
							localpacket.setData(new byte[inBufferSize]);
							buflen = inBufferSize;
						}
					}

					dgsocket.receive(localpacket);
					/*
					 * We actually got data - Copy it for processing
					 */
					byte[] newbytes = new byte[localpacket.getLength()];
					// The data is copied because the packet buffer is reused by the next receive.
					System.arraycopy(localpacket.getData(), 0, newbytes, 0, newbytes.length);
					addBytesTransferred(newbytes.length);

					/*
					 * Reset packet size
					 */
					localpacket.setLength(buflen);

					synchronized (lock)
					{
						// Holds the received packet while AcceptData is false, polling every 100
						// ms so stop is noticed.
						while (running && acceptData == false)
						{
							try
							{
								lock.wait(100);
							}
							catch (InterruptedException pie)
							{
							}
						}
						// Data is delivered even after stop wakes the wait, then the loop exits.
						onData(newbytes, localpacket.getAddress().getHostAddress(), localpacket.getPort());
						if (!running)
							return;
					}

				}
				catch (InterruptedIOException iioe)
				{
					// receive timeout, keep reading
				}
				catch (IOException ioe)
				{
					synchronized (lock)
					{
						if (!running)
							return;
						SshException ex = new SshException(ioe);
						reportError(ex.getCode(), ex.getMessage());
						// Reopening only happens when KeepSocketActive is set and the error is
						// code 700 with the socket-closed message.
						if (isSocketClosedError(ex))
							try
							{
								// A failed reopen is ignored and the loop keeps reading from the
								// previous socket.
								openSocket();
								dgsocket = socket;
							}
							catch (IOException e)
							{
							}
					}
				}
			} // end infinite for loop
		}

		private boolean isSocketClosedError(SshException ex)
		{
			return keepSocketActive && ex.getCode() == 700 && ex.getMessage().equalsIgnoreCase("System error: socket closed");
		}
	}

}
