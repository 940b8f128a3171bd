package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads from exactly one of a random access file, a copied byte array or a stream; the file takes
 * precedence, then the stream, then the bytes.
 */
class DataSource2 {
	private RandomAccessFile file;
	private byte[] bytes;
	private int position;
	private InputStream stream;
	private long streamPos;
	private long streamLength;
	public DataSource2(String fileName, String mode) throws IOException {
		this.file = null;
		this.bytes = null;
		this.position = 0;
		this.stream = null;
		this.streamPos = 0L;
		this.streamLength = -1L;
		this.file = new RandomAccessFile(fileName, mode);
	}
	public DataSource2(File file, String mode) throws IOException {
		this.file = null;
		this.bytes = null;
		this.position = 0;
		this.stream = null;
		this.streamPos = 0L;
		this.streamLength = -1L;
		this.file = new RandomAccessFile(file, mode);
	}
	public DataSource2(byte[] buffer) throws IOException {
		this.file = null;
		this.bytes = null;
		this.position = 0;
		this.stream = null;
		this.streamPos = 0L;
		this.streamLength = -1L;
		this.bytes = StringUtil.copy(buffer);
	}
	public DataSource2(InputStream value) throws IOException {
		this.file = null;
		this.bytes = null;
		this.position = 0;
		this.stream = null;
		this.streamPos = 0L;
		this.streamLength = -1L;
		this.stream = value;
	}
	public boolean isFile() {
		return this.file != null;
	}
	public int read() throws IOException {
		if (this.file != null) {
			return this.file.read();
		}
		if (this.stream != null) {
			int data = this.stream.read();
			if (data > -1) {
				++this.streamPos;
			}
			return data;
		}
		if (this.position >= this.bytes.length) {
			return -1;
		}
		// The mask gives 0..255, so -1 only ever means end of input.
		return this.bytes[this.position++] & 0xFF;
	}
	public int readRange(byte[] buffer, int offset, int count) throws IOException {
		if (this.file != null) {
			return this.file.read(buffer, offset, count);
		}
		if (this.stream != null) {
			int n = this.stream.read(buffer, offset, count);
			if (n > 0) {
				this.streamPos += n;
			}
			return n;
		}
		if (this.position >= this.bytes.length) {
			return -1;
		}
		// Clamps count to the remaining bytes; for example with 10 bytes at position 8 a request
		// for 5 copies 2.
		if (count > this.bytes.length - this.position) {
			count = this.bytes.length - this.position;
		}
		System.arraycopy(this.bytes, this.position, buffer, offset, count);
		this.position += count;
		return count;
	}
	public int readBuffer(byte[] buffer) throws IOException {
		return this.readRange(buffer, 0, buffer.length);
	}
	public long position() throws IOException {
		if (this.file != null) {
			return this.file.getFilePointer();
		}
		if (this.stream != null) {
			return this.streamPos;
		}
		return this.position;
	}
	public void seek(long position) throws IOException {
		if (this.file != null) {
			this.file.seek(position);
		} else if (this.stream != null) {
			// A stream is rewound to its mark, or by skipping back streamPos bytes; a stream that
			// can do neither throws.
			if (this.stream.markSupported()) {
				this.stream.reset();
			} else if (this.stream.skip(-this.streamPos) != -this.streamPos) {
				throw new SshException(130, "The specified stream does not support seeking.");
			}
			this.stream.skip(position);
			this.streamPos = position;
		} else {
			if (position < 0L || position > this.bytes.length) {
				throw new IOException("Array index out of bounds.");
			}
			this.position = (int)position;
		}
	}
	public long length() throws IOException {
		if (this.file != null) {
			return this.file.length();
		}
		if (this.stream != null) {
			// Once measureStream has run, its stored length is used; before that, the length is
			// the position plus the bytes available now.
			if (this.streamLength > 0L) {
				return this.streamLength;
			}
			return this.streamPos + this.stream.available();
		} else {
			return this.bytes.length;
		}
	}
	public void measureStream() throws IOException {
		if (this.stream == null) {
			return;
		}
		// Skips ahead to count the remaining bytes, then tries to return to the start position.
		long pos = this.streamPos;
		while (this.stream.available() > 0) {
			long n = this.stream.available();
			long skipped = this.stream.skip(n);
			if (skipped <= 0L) {
				break;
			}
			pos += skipped;
		}
		this.streamLength = pos;
		if (this.stream instanceof ByteArrayInputStream) {
			this.stream.reset();
			this.stream.skip(this.streamPos);
		} else {
			this.stream.skip(this.streamPos - pos);
		}
	}
	public void close() throws IOException {
		if (this.file != null) {
			this.file.close();
		}
	}
	public byte readByte() throws IOException {
		if (this.file != null) {
			return this.file.readByte();
		}
		if (this.stream != null) {
			int data = this.stream.read();
			if (data < 0) {
				throw new IOException("End of input reached.");
			}
			++this.streamPos;
			return (byte)data;
		}
		// Unlike read, end of input here throws instead of returning -1.
		if (this.position == this.bytes.length) {
			throw new IOException("End of input reached.");
		}
		return this.bytes[this.position++];
	}
}
