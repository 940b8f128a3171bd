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
 * The socket, datagram and file operations that differ between platforms.
 */
interface NetworkPlatform {
	boolean supportsBroadcast(DatagramSocket socket);

	void setSocketReceiveBuffer(Socket socket, int size) throws SocketException;

	void setSocketSendBuffer(Socket socket, int size) throws SocketException;

	DatagramSocket openDatagramSocket(InetAddress local, int port, boolean allowBroadcast) throws IOException;

	void connectDatagram(DatagramSocket socket, InetAddress remote, int port);

	void setDatagramReceiveBuffer(DatagramSocket socket, int size) throws SocketException;

	void setDatagramSendBuffer(DatagramSocket socket, int size) throws SocketException;

	void setPacketData(DatagramPacket packet, byte[] data, int offset, int len);

	File createTempFile() throws SshException;

	File createTempFile(String dir) throws SshException;

	File[] listRoots();

	RandomAccessFile createSizedFile(String fileName, long size) throws IOException;
}
