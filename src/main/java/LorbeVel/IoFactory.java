package LorbeVel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

class IoFactory
  implements NetworkPlatform
{
  @Override
  public boolean supportsBroadcast(DatagramSocket socket)
  {
    return false;
  }
  @Override
  public void setSocketReceiveBuffer(Socket socket, int size) throws SocketException {
    // Sizes of 2048 or less are ignored and the platform default buffer is kept; the same rule
    // applies to all four buffer setters.
    if (size > 2048) {
      socket.setReceiveBufferSize(size);
    }
  }
  @Override
  public void setSocketSendBuffer(Socket socket, int size) throws SocketException {
    if (size > 2048) {
      socket.setSendBufferSize(size);
    }
  }

  /**
   * The broadcast flag is not used; supportsBroadcast always reports false.
   */
  @Override
  public DatagramSocket openDatagramSocket(InetAddress local, int port, boolean allowBroadcast) throws IOException {
    return new DatagramSocket(port, local);
  }
  @Override
  public void connectDatagram(DatagramSocket socket, InetAddress remote, int port) throws IllegalArgumentException, SecurityException {
    socket.connect(remote, port);
  }
  @Override
  public void setDatagramReceiveBuffer(DatagramSocket socket, int size) throws SocketException {
    if (size > 2048) {
      socket.setReceiveBufferSize(size);
    }
  }
  @Override
  public void setDatagramSendBuffer(DatagramSocket socket, int size) throws SocketException {
    if (size > 2048) {
      socket.setSendBufferSize(size);
    }
  }
  @Override
  public void setPacketData(DatagramPacket packet, byte[] data, int offset, int len) {
    packet.setData(data, offset, len);
  }

  @Override
  public File createTempFile()
    throws SshException
  {
    return createTempFile((String)null);
  }

  @Override
  public File createTempFile(String dir) throws SshException {
    try {
      File path = null;
      // A missing or empty directory falls back to the system temp directory.
      if ((dir != null) && (dir.length() > 0)) {
        path = new File(dir);
        if (!path.exists()) {
          path = null;
        }
      }
      return File.createTempFile("ipw", null, path);
    }
    catch (IOException x) {
      String msg = new StringBuffer().append("Error creating temporary file: ").append(SshException.describe(x)).toString();
      throw new SshException(285,
msg);
    }
  }

  @Override
  public File[] listRoots() {
    return File.listRoots();
  }

  /**
   * Seeking to size, then setting the length, gives a file of exactly size bytes with the pointer
   * at its end.
   */
  @Override
  public RandomAccessFile createSizedFile(String fileName, long size)
    throws IOException
  {
    RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
    raf.seek(size);
    raf.setLength(size);
    return raf;
  }
}
