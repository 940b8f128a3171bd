package LorbeVel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The socket, datagram and file operations that a platform may do its own way.
 */
public interface PlatformSupport {
	boolean isSocketBound(DatagramSocket socket);

	void setSocketTimeout(Socket socket, int timeout) throws SocketException;

	void setSocketLinger(Socket socket, int timeout) throws SocketException;

	DatagramSocket createDatagramSocket(InetAddress localAddr, int localPort, boolean reuse) throws IOException;

	void connectDatagramSocket(DatagramSocket socket, InetAddress host, int port);

	void setDatagramSocketTimeout(DatagramSocket socket, int timeout) throws SocketException;

	void setDatagramSocketLinger(DatagramSocket socket, int timeout) throws SocketException;

	void copyPacketData(DatagramPacket packet, byte[] b, int offset, int length);

	File createTempFile() throws SshException;

	File createTempFileIn(String path) throws SshException;

	File[] listFileRoots();

	RandomAccessFile openRandomAccessFile(String pathname, long position) throws IOException;
}
