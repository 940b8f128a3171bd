package LorbeVel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file or, when the name contains a run of '?' characters, a numbered
 * sequence of files. The '?' run is replaced by a zero-padded index that
 * advances whenever the current file has no more data.
 */
class RotatingFileInputStream extends InputStream {
	private InputStream stream;
	private String pathTemplate = "";
	private boolean rotating = false;
	private int fileIndex = 0;

	public RotatingFileInputStream(String fileName) throws SshException {
		this.pathTemplate = fileName;
		openFile(fileName);
	}

	/**
	 * Closes the current file and opens the next one; rotation stops when the
	 * next numbered file cannot be opened.
	 */
	private void openFile(String fileName) throws SshException {
		try {
			if(stream != null) {
				stream.close();
			}
		}
		catch(IOException io) {
			throw new SshException(304,
		"Error closing file \"" + fileName + "\".");
		}

		boolean firstFile = (fileIndex == 0);

		// A '?' in position 0 is not treated as a template, because the check is > 0.
		if(fileName.indexOf("?") > 0) {
			rotating = true;
			int startIndex = fileName.indexOf("?");
			int len = 0;

			// Count the '?' characters
			int x = startIndex;
			while((x < fileName.length()) && (fileName.charAt(x) == '?')) {
				len++;
				x++;
			}

			// The number is padded to the length of the '?' run but never cut; for example, with
			// "log???.txt" and index 7 the name becomes "log007.txt", and an index longer than the
			// run just widens the name.
			String number = fileIndex + "";

			// Pad the number appropriately
			while(len > number.length()) {
				number = "0" + number;
			}

			fileName = fileName.substring(0, startIndex) + number +
		fileName.substring(startIndex + len);

			fileIndex++;
		}

		boolean fileExists = (new File(fileName)).exists();

		// Only the very first file must exist; for later indexes a missing file ends the rotation
		// in the catch below.
		if(firstFile && !fileExists) {
			throw new SshException(4,
		"File \"" + fileName + "\" does not exist.");
		}

		try {
			stream = new BufferedInputStream(new FileInputStream(fileName));
		}
		catch(IOException io) {
			// If a later file fails to open, the index is stepped back, rotation stops and reads
			// return -1.
			if(!firstFile) {
				stream = null;
				this.rotating = false;
				fileIndex--;
			}
			else {
				throw new SshException(4,
			"Cannot open file \"" + fileName + "\" for reading.");
			}
		}
	}

	@Override
	public int read() throws java.io.IOException {
		// Move on to the next file when the current one is exhausted
		if(rotating && (available() == 0)) {
			openFile(pathTemplate);
		}

		return (stream == null) ? (-1) : stream.read();
	}

	@Override
	public int read(byte[] b) throws java.io.IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws java.io.IOException {
		if(b == null) {
			throw new NullPointerException();
		}
		else if((off < 0) || (off > b.length) || (len < 0) ||
		((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		}
		else if(len == 0) {
			return 0;
		}

		int c = read();

		if(c == -1) {
			return -1;
		}

		b[off] = (byte)c;

		int i = 1;

		// An IOException after the first byte ends the read early and returns the bytes already
		// read.
		try {
			for(; i < len; i++) {
				c = read();
				if(c == -1) {
					break;
				}

				if(b != null) {
					b[off + i] = (byte)c;
				}
			}
		}
		catch(IOException ee) {
		}

		return i;
	}

	@Override
	public long skip(long n) throws IOException {
		// skip, mark, reset and markSupported go straight to the current stream and throw if it is
		// null.
		return stream.skip(n);
	}

	@Override
	public int available() throws IOException {
		// When the current file has no data left, rotate to the next one
		if(rotating && (stream.available() == 0)) {
			openFile(pathTemplate);
		}

		return (stream == null) ? 0 : stream.available();
	}

	@Override
	public void close() throws IOException {
		if(stream != null) {
			stream.close();
		}
	}

	@Override
	public void mark(int readlimit) {
		stream.mark(readlimit);
	}

	@Override
	public void reset() throws IOException {
		stream.reset();
	}

	@Override
	public boolean markSupported() {
		return stream.markSupported();
	}

	/**
	 * Get the rotating index.
	 */
	public int getFileIndex() {
		return fileIndex;
	}
}
