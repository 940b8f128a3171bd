package LorbeVel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
* Base class for servers that accept socket connections on a local port.
*/
abstract class ServerListener extends ListenerBase
{

	/**
	* The listener thread (if Listening is true).
	*/
	public Thread listenerThread = null; 

	/**
	* The socket instance being used to accept connections (if Listening is true).
	*/
	private ServerSocket serverSocket = null; 
	/**
	 * Defaults to true, so address reuse stays off unless BindExclusively is set false or
	 * ShareLocalPort true.
	 */
	protected boolean exclusiveBind = true;
	/**
	 * Zero means no explicit backlog is passed to bind, leaving the network stack's default.
	 */
	protected int backlog = 0;
	protected boolean listening = false;
	protected boolean useAnyLocalHost = false;
	protected boolean allowEmptyHost = false;
	/**
	 * Empty means a single bind attempt on the configured local port, with no retry on other
	 * ports.
	 */
	private String portRange = "";
	/**
	 * Minus one means no port from PortRange has been chosen yet; the next pick then starts at the
	 * first port of the range.
	 */
	private int boundPort = -1;
	
	ServerListener(Object lock, Object applicationState) 
	{
		super(lock, applicationState);
	}
	ServerListener(Object applicationState) 
	{
		this(null, applicationState);
	}
	
	@Override
	protected String getProperty(ParameterToken spec)
	{
		// A valueless token reads the property; a token with a value sets it and returns an empty
		// string.
		if (spec.nameEquals("BindExclusively")) 
		{
			if (spec.isValueless()) return "" + isExclusiveBind();
			setExclusiveBind(spec.asBoolean());
			return "";
		}
		if (spec.nameEquals("ShareLocalPort"))
		{
			// ShareLocalPort is the inverse view of the same exclusiveBind flag.
			if (spec.isValueless()) return (isExclusiveBind() ? "false" : "true");
			setExclusiveBind(!spec.asBoolean());
			return "";
		}
		return super.getProperty(spec);
	}
	
	@Override
	public void setLocalPort(int value)
		throws SshException
    {
        // Both the check and the change run under the lock, so the port cannot change while
        // listening starts or stops.
        synchronized(lock)
        {
            if (listening)
                throw new SshException(106,"Cannot change LocalPort when Listening is true.");
            super.setLocalPort(value);
        }
    }

	@Override
	public void setLocalHost(String value)
		throws SshException
    {
        synchronized(lock)
        {
            if (listening)
                throw new SshException(107,"Cannot change LocalHost when Listening is true.");
			this.localHost = value;
			hostSetting.set(StringUtil.normalize(value));
        }
    }
	
	/**
	* Returns the port of the server socket while listening, otherwise the configured local port.
	*/
	@Override
	public int getLocalPort()
    {
        synchronized(lock)
        {
            // While listening, this reports the port the socket actually bound, which can differ
            // from the configured one when PortRange is used.
            if (listening)
            {
				return CommonUtil.serverSocketPort(serverSocket);
            }
            else
            {
                return super.getLocalPort();
            }
        }
    }
	
	
	/**
	* Provides the hostname, or IP address of the local adapter to receive requests
	* on, or an empty string if no specific address is set.
	*/
	@Override
	public String getLocalHost()
	{
		synchronized(lock)
		{
			if (listening)
				return CommonUtil.serverSocketHost(serverSocket);
			// An explicit LocalHost wins over useAnyLocalHost; with neither set the result is
			// empty, and the bind then uses the wildcard address.
			if ((localHost != null) && (localHost.length() > 0))
				return this.localHost;
			if (useAnyLocalHost)
				return defaultLocalHost();
			
			return "";
		}
	}
		
	/**
	* Returns the local host used when no LocalHost is set. 
	*/
	protected String defaultLocalHost()
	{
		return CommonUtil.localHostName();
	}
	
	/**
	 * Sets the maximum queue length for incoming connections. Values below one
	 * are stored as zero, which leaves the default of the network stack.
	 */
	public void setBacklog(int value)
		throws SshException
    {
		// Negative values are stored as zero, for example -5 becomes 0.
		backlog = (value > 0) ? value : 0;
	}
	
	public int getBacklog()
    {
		return backlog;
	}

	/**
	* Takes whether the local port should be bound exclusively. When false, the
	* server socket is created with address reuse enabled.
	*/
	public void setExclusiveBind(boolean value)
		throws SshException
         {
		this.exclusiveBind = value;
	}
	
	/**
	* Returns whether the local port should be bound exclusively. 
	*/
	public boolean isExclusiveBind()
         {
		return exclusiveBind;
	}
	
	public String getPortRange()
	{
		return portRange;
	}

	/**
	* Takes a comma-separated list of ports and port ranges. If binding fails and a
	* PortRange is specified, binding is retried using the next port in the range(s)
	* until a binding succeeds or all specified ports have been attempted.
	* <p>
    * Examples:
	* <list>
    * <li>8081,8084-8086,8088,8101-</li>
    * <li>8081,8084-8086,8888-8888</li>
    * <li>8081</li>
	* </list>
	*/
	public void setPortRange(String  value)
	{
		// Changing the range resets the remembered port, so the next bind starts again at the
		// first port of the new range.
		boundPort = -1;
		portRange = (value == null) ? "" : value;
	}

	public int getBoundPort()
	{
		return boundPort;
	}
	public void setBoundPort(int value)
	{
		boundPort = value;
	}

	/**
	* Indicates whether the server is listening on its port for connections.
	*/
	public boolean isListening()
         {
		return listening;
	}
	
	/**
	* Starts or stops listening for incoming connections.
	* Starting returns only after binding has been successful and the listener thread runs.
	*/
	public void setListening(boolean value)
		throws SshException
    {
		if (value)  // Desired => true
		{
			// Starting while already listening restarts the listener instead of failing.
			if (listening)
                stopListening();
			prepareListening();
			// Certificate modes 0 and 1 require a certificate, and SSL is configured before any
			// socket is created.
			if ((getCertificateMode() == 1) || (getCertificateMode() == 0))
			{
				if (getCertificate() == null)
					throw new SshException(282,"A valid certificate is required before the server can be activated.");

				loadCertificate();

				configureSsl(getKeyStore(), getKeyPassword());
			}

			// These read the configured values, because listening is not yet true at this point.
			String hostname = this.getLocalHost();  
			int port = this.getLocalPort();

			Exception cannotBind = null;

			try
			{
				serverSocket = new ServerSocket();
			}
			catch (Exception e)
			{
				serverSocket = null;
				cannotBind = e;
			}

			try 
			{
				// This second attempt only runs when the first creation failed, the host is empty
				// and allowEmptyHost is set.
				if ((serverSocket == null) && (hostname == null || hostname.length() == 0) && allowEmptyHost)
					serverSocket = new ServerSocket();
			}
			catch (Exception e)
			{
				serverSocket = null;
				cannotBind = e;
			}

			if (serverSocket == null)
			{
				String errMsg = "Could not create server socket";
				if ( cannotBind != null )
					errMsg = errMsg + ": " + SshException.messageOf(cannotBind);
				else
					errMsg += '.';

				throw new SshException(0, errMsg);
			}

			try
			{
				// Address reuse must be set before bind to take effect, so this runs ahead of the
				// bind loop.
				this.serverSocket.setReuseAddress(exclusiveBind ? false : true);
				this.serverSocket.setSoTimeout(0);
			}
			catch (Exception e)
			{
				this.serverSocket = null;
				throw new SshException(0, "Could not configure server socket: " + SshException.messageOf(e));
			}

			// With a range, the first attempt uses the port after the last bound one, or the range
			// start on the first run; the configured LocalPort is ignored.
			if ( (portRange != null) && (portRange.length()>0) )
			{
				boundPort = nextPortInRange(portRange, boundPort);
				port = boundPort;
			}
			// The first port tried is remembered, so the loop can stop once the range wraps back
			// to it.
			int firstPort = boundPort;
			
			while ( true )
			{
				try
				{	
					InetSocketAddress bindPoint = null; 
					if ( (hostname != null) && (hostname.length() != 0) )
					{
						if( useIpv6() )
						{
							InetAddress addr = CommonUtil.resolveAddress(hostname,true);
							bindPoint = new InetSocketAddress(addr,port);
						}
						else
							bindPoint = new InetSocketAddress(hostname,port);
					}
					else
					{
						if( useIpv6() )
						{
							// "::" is the IPv6 wildcard address.
							InetAddress addr = InetAddress.getByName("::");
							bindPoint = new InetSocketAddress(addr,port);
						}
						else
							bindPoint = new InetSocketAddress(port);
					}

					// A failed bind closes the socket, so a retry needs a fresh, configured one.
					if (serverSocket.isClosed())
					{
						serverSocket = new ServerSocket();
						serverSocket.setReuseAddress(exclusiveBind ? false : true);
						serverSocket.setSoTimeout(0);
					}

					if ( backlog > 0)
						serverSocket.bind(bindPoint, backlog);
					else
						serverSocket.bind(bindPoint);

					this.boundPort = port;
					break; 
				}
				catch (Exception e)
				{
					int errCode = SshException.codeOf(e);
					String errMsg = "Could not bind server socket: " + SshException.messageOf(e);

					// with a PortRange, advance to the next port to retry
					
					if ((portRange != null) && (portRange.length() > 0))
						boundPort = nextPortInRange(portRange, boundPort);

					// nextPortInRange returns -1 when the range holds no parsable port; that case
					// falls through and throws.
					if ((portRange != null) && (portRange.length() != 0) && (boundPort != -1))
					{
						// Reaching the first port again means every port in the range has failed.
						if (boundPort == firstPort)
						{
							serverSocket = null;
							throw new SshException(errCode, errMsg);  // every port in the range has been tried
						}
					
						port = boundPort;
						log(errCode, errMsg);
					}
					else
					{
						serverSocket = null;
						throw new SshException(errCode, errMsg);
					}
				}
			}

			try
			{
				// Start listening on a new thread until stopped.
				
				listenerThread = ConfigurableProcessor.newThread(new Runnable() { public void run() { listenLoop(); } });
				listenerThread.setDaemon(daemon);
				listenerThread.start();

				// listenLoop sets listening to true, so this waits until the thread is actually
				// running.
				while (!listening)
					waitBriefly(1);
			}
			catch (SshException e)
			{
				// If thread startup fails, stopListening closes the bound socket again.
				stopListening();
				throw e;          
			}
		}
		else  // desired setting == false
		{
			if (listening)
			{
				stopListening();
			}
		}
    }

	/**
	* Takes a specification of the form <int>[,<int>|<int>-<int>]* and returns the
	* next port in the given range, suitable to be used for binding.
	*
	* @param spec a comma-separated list of ports, or port ranges, e.g. "<int>[,<int>|<int>-<int>]*"
	* @param port the port (to bind) that previously failed
	*
	* @returns the next port after <code>port</code> in the spec, or the first port in the
	* spec if no higher port is found. This method returns <code>-1</code> if the spec
	* contains no port.
	*/
	public static int nextPortInRange(String spec, int port)
	{
		int firstInRange = -1;

		// Example: for spec "8081,8084-8086" and port 8084 the result is 8085; for port 8086 it is
		// 8081, which wraps to the start.
		String[] ranges = StringUtil.split(spec, ",", true);
		for (int r = 0; r < ranges.length; r++)
		{
			if (ranges[r].length() == 0)
				continue;

			// An open range such as "8101-" becomes "8101-65535".
			if (ranges[r].trim().endsWith("-"))  // an open range ends at 65535
				ranges[r] += "65535";

			String[] range = StringUtil.split(ranges[r], "-", true);
			try
			{

				// 1. consider lo-end of the range..

				int lowerValue = 0;
				int upperValue = 0;

				if (range.length > 0)
				{          
					lowerValue = Integer.parseInt(range[0]);
					if (firstInRange < 0)
						firstInRange =  lowerValue;   // the first port (valid or not)

					if (lowerValue > port)
						return lowerValue;  // port retry
				}

				// 2. consider hi-end of the range..

				if (range.length > 1)
				{
					upperValue = Integer.parseInt(range[1]);
					if (port < upperValue)
						return port + 1;  // port retry
				}
			}
			catch (Exception e)	{}
		}

		return firstInRange;
	}

	/**
	* Stops listening and waits for the listener thread to finish.
	*/
	protected void stopListening()
	{
		stopListening(true);
	}
	
	/**
	 * Stops listening.
	 * @param wait If set, method waits for the listener
	 * thread to finish before returning.
	 */
	protected void stopListening(boolean wait)
	{
		synchronized(lock)
		{
			// The thread check also covers a listener that has already set listening to false but
			// has not exited yet.
			if (listening || (listenerThread != null))
			{
				// Not listening as desired
				
				listening = false;
			
				// And stop the listener by closing the socket
				
				if (serverSocket != null)
				{
					try
					{
						// Closing the socket makes a blocked accept() throw, which lets the loop
						// exit.
						serverSocket.close();
					}
					catch (IOException e)
					{
					}
				}
				
				// Notify any sleepers
				
				CommonUtil.notifyWaiters(lock);

				// Wait for our thread to go away
				
				if (wait)
				{
					// listenLoop clears listenerThread when it ends, so this wait ends only after
					// the thread has finished.
					while (listenerThread != null)
						CommonUtil.waitOn(lock, 20);
				}
			}
		}
	}


	/**
	* Threaded method where the actual accept() on the server socket happens
	*/
	protected void listenLoop()
    {

		// This flag is what setListening polls to learn that the thread has started.
		listening = true;
		while (listening)
        {
			synchronized(lock)
			{
				if (!listening)
					break;
			}

			try
			{
				Socket tempSocket = serverSocket.accept();
				synchronized(lock)
				{
					// The connection is handled under the lock, so a slow handleConnection blocks
					// stopListening and other locked calls.
					if (canAcceptConnection())
					{
						try
						{
							boolean done = handleConnection(tempSocket);
							if (!done)
								try { tempSocket.close(); } catch (Exception e) {}
							// A handler may stop listening; in that case the thread clears its
							// state and exits right away.
							if (listening)
								continue;
							serverSocket = null;
							listenerThread = null;
							CommonUtil.notifyWaiters(lock);
							return;
						}
						catch (Exception ignore)
						{
							try
							{
								tempSocket.close();
							}
							catch (Exception x) {}
							log(0,"Listening error: " + SshException.messageOf(ignore));
							reportError(ignore);
						}
					}
					else
					{
						log(0,"Out of connection slots.");
						try { tempSocket.close(); } catch (Exception e) {}
					}
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (IOException e)
			{
			}
			catch (Exception e)
			{
				log(0, SshException.messageOf(e));
			}
		}
	
		synchronized(lock)
		{
			serverSocket = null;
			CommonUtil.notifyWaiters(lock);
		}

		// This is cleared outside the lock, after the waiters have been notified.
		listenerThread = null;
	}
	
	/**
	* Returns true if another connection can be accepted. Called with the lock held.
	*/
	abstract protected boolean canAcceptConnection();
	
	/**
	* Called to handle an accepted connection. Called with the lock held.
	* Returns false if the socket should be closed.
	*/
	abstract protected boolean handleConnection(Socket socket);
	
}
