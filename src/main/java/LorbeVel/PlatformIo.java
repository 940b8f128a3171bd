package LorbeVel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The socket setters and connectDatagramSocket do nothing, isSocketBound always returns false, and
 * the reuse flag is ignored.
 */
public class PlatformIo implements PlatformSupport {
	static int tempCounter = 0;
	public PlatformIo() {
	}

	@Override
	public boolean isSocketBound(DatagramSocket socket) {
		return false;
	}

	@Override
	public void setSocketTimeout(Socket socket, int timeout) throws SocketException {
	}

	@Override
	public void setSocketLinger(Socket socket, int timeout) throws SocketException {
	}

	@Override
	public DatagramSocket createDatagramSocket(InetAddress localAddr, int localPort, boolean reuse) throws IOException {
		return new DatagramSocket(localPort, localAddr);
	}

	@Override
	public void connectDatagramSocket(DatagramSocket socket, InetAddress host, int port) throws IllegalArgumentException, SecurityException {
	}

	@Override
	public void setDatagramSocketTimeout(DatagramSocket socket, int timeout) throws SocketException {
	}

	@Override
	public void setDatagramSocketLinger(DatagramSocket socket, int timeout) throws SocketException {
	}

	@Override
	public void copyPacketData(DatagramPacket packet, byte[] b, int offset, int length) {
		byte[] copy = new byte[length];
		// The bytes are copied, so later changes to b do not reach the packet.
		System.arraycopy(b, offset, copy, 0, length);
		packet.setData(copy);
		packet.setLength(length);
	}

	@Override
	public File createTempFile() throws SshException {
		// The name is "ipw" + thread hash + counter + ".tmp" in the working directory. For
		// example, hash 1234 gives ipw12340.tmp, then ipw12341.tmp. Only a name is chosen; no file
		// is created.
		int hash = Thread.currentThread().hashCode();
		StringBuilder fileName = new StringBuilder("ipw").append(hash);
		fileName.append(0).append(".tmp");
		File tempFile = new File(fileName.toString());
		int count = 1;
		while (tempFile.exists()) {
			// Counters 0 through 9999 are tried before giving up.
			if (count == 10000) {
				throw new SshException(285, "Could not create temporary file.");
			}
			fileName = new StringBuilder("ipw").append(hash);
			fileName.append(count).append(".tmp");
			tempFile = new File(fileName.toString());
			count++;
		}
		return tempFile;
	}

	@Override
	public File createTempFileIn(String path) throws SshException {
		int hash = Thread.currentThread().hashCode();
		String dir = resolveDirectory(path);
		StringBuilder fileName = new StringBuilder(dir).append("ipw").append(hash);
		fileName.append(0).append(".tmp");
		File tempFile = new File(fileName.toString());
		int count = 1;
		while (tempFile.exists()) {
			if (count == 10000) {
				throw new SshException(285, "Could not create temporary file.");
			}
			fileName = new StringBuilder(dir).append("ipw").append(hash);
			fileName.append(count).append(".tmp");
			tempFile = new File(fileName.toString());
			count++;
		}
		return tempFile;
	}

	private String resolveDirectory(String dir) throws SshException {
		// A null, empty or missing directory yields "", which places the file in the working
		// directory. "/" is appended, not File.separator.
		if (dir == null || dir.length() <= 0) {
			return "";
		}
		if (!dir.endsWith("/")) {
			dir = dir + "/";
		}
		if (new File(dir).exists()) {
			return dir;
		}
		return "";
	}

	@Override
	public File[] listFileRoots() {
		return new File[0];
	}

	@Override
	public RandomAccessFile openRandomAccessFile(String pathname, long position) throws IOException {
		File file = new File(pathname);
		// Position 0 means start fresh, so any existing file is deleted.
		if (position == 0) {
			if (file.exists()) {
				file.delete();
			}
			return new RandomAccessFile(pathname, "rw");
		}
		if (file.exists()) {
			// Keep only the first 'position' bytes of the existing file.
			File tFile = new File(pathname + tempCounter++);
			file.renameTo(tFile);
			FileInputStream tIn = new FileInputStream(tFile);
			FileOutputStream out = new FileOutputStream(pathname);
			byte[] buf = new byte[4096];
			long totalBytes = 0;
			boolean isOver = false;
			int bytesRead = 0;
			while ((bytesRead = tIn.read(buf)) != -1) {
				// For example, position 5000 with 4096-byte reads writes 4096 bytes and then 904.
				// A file shorter than position is copied whole.
				isOver = (totalBytes + bytesRead) >= position;
				out.write(buf, 0, (int) (isOver ? (position - totalBytes) : bytesRead));
				if (isOver) {
					break;
				}
				totalBytes += bytesRead;
			}
			out.close();
			tIn.close();
			tFile.delete();
		}
		RandomAccessFile randomFile = new RandomAccessFile(pathname, "rw");
		// Seeking past the end is allowed, and the file grows when it is written.
		randomFile.seek(position);
		return randomFile;
	}
}
