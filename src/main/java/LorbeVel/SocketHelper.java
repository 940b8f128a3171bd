package LorbeVel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Opens and sets up the datagram sockets of a component.
 */
public class SocketHelper
{
	/**
	 * A socket bound to the local address (null for all addresses) and port (0 for any); with
	 * sharePort, other sockets may bind the same port (SO_REUSEADDR), where the platform allows.
	 */
	public DatagramSocket createSocket(InetAddress localAddress, int localPort, boolean sharePort) throws IOException
	{
		DatagramSocket socket = new DatagramSocket(null);
		if (sharePort)
		{
			try
			{
				socket.setReuseAddress(true);
			}
			catch (SocketException e)
			{
				// the platform cannot share ports; isPortShared tells
			}
		}
		socket.bind(new InetSocketAddress(localAddress, localPort));
		return socket;
	}

	/** Whether other sockets may bind the port of this one. */
	public boolean isPortShared(DatagramSocket socket) throws SocketException
	{
		return socket.getReuseAddress();
	}

	public void connect(DatagramSocket socket, InetAddress address, int port)
	{
		socket.connect(address, port);
	}

	public void setSendBufferSize(DatagramSocket socket, int size) throws SocketException
	{
		socket.setSendBufferSize(size);
	}

	public void setReceiveBufferSize(DatagramSocket socket, int size) throws SocketException
	{
		socket.setReceiveBufferSize(size);
	}

	/** Makes the packet carry length bytes of data from offset on. */
	public void setPacketData(DatagramPacket packet, byte[] data, int offset, int length)
	{
		packet.setData(data, offset, length);
	}
}
