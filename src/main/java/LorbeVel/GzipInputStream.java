package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a GZIP member from a pushback stream so bytes the inflater read ahead can be returned to
 * the input when a member ends.
 */
public class GzipInputStream extends InflaterStreamBase {

	private static int trailerSize = 8;

	private String comment = "";

	private String fileName = "";

	private int modifiedSeconds = 0;

	private long uncompressedSize = -1;

	private InputStream source = null;

	private long headerLength = 0;

	String getComment() {
		return comment;
	}

	String getFileName() {
		return this.fileName;
	}

	long getModifiedTime() {
		// The header stores seconds; this converts to milliseconds, widening first so large values
		// do not overflow int.
		return (long)modifiedSeconds * 1000;
	}

	private static PushbackInputStream toPushback(InputStream stream, int bufferSize) {
		// An existing pushback stream is reused so bytes already unread into it stay visible to
		// this reader.
		return (stream instanceof PushbackInputStream) ? (PushbackInputStream) stream : new PushbackInputStream(stream, bufferSize);
	}

	public GzipInputStream(InputStream source) throws IOException {

		super(toPushback(source, 4096), new InflaterState(), 4096);

		this.source = source;
		this.setTrailerEnabled(true);
	}

	private String readHeaderString(String charset) throws IOException {
		ByteBuilder data = new ByteBuilder();

		int chk;
		int index = 0;
		// Reads up to the zero terminator; the 500-byte cap stops a header with no terminator from
		// being read without limit.
		while ((chk = this.input.read()) > 0 && (index++ < 500)) {
			data.append((byte) (chk & 0xFF));
		}

		// Counts the terminator byte too, so bytesConsumed matches the bytes taken from the input.
		this.bytesConsumed += index + ((chk > 0) ? 0 : 1);
		if (chk == -1 || index == 500) {
			throw new SshException(102, "File name unreadable.");
		}

		return StringUtils.decode(data.toByteArray(), charset);
	}

	/**
	 * Determines whether more data can be read from the source.
	 * @return true if additional data can be read.
	 */
	public boolean hasMoreData() {
		try {
			return (this.input.available() > 0);
		} catch (IOException exc) {
			return false;
		}
	}

	long getUncompressedSize() {
		return uncompressedSize;
	}

	/**
	 * Peeks at the last four bytes of the source, which GZIP uses for the uncompressed size modulo
	 * 2^32, then tries to restore the position. Any failure leaves the size at -1 or its previous
	 * value.
	 */
	public void readUncompressedSize() {

		try {
			if (this.source.markSupported()) {
				this.source.mark(this.source.available() + 1);
			}

			long skipSize = source.available() - 4;
			long skipped = source.skip(skipSize);

			if (Math.abs(skipped) == skipSize) {
				byte[] sizeBuf = new byte[4];
				source.read(sizeBuf, 0, sizeBuf.length);

				// The mask keeps the 32-bit field unsigned, so a stored 0xFFFFFFFF becomes
				// 4294967295 rather than -1.
				uncompressedSize = (long)readLittleEndian(sizeBuf, 0, sizeBuf.length) & 0xFFFFFFFFL;

				if (source.markSupported()) {
					source.reset();
				} else {
					source.skip(-skipped - 4);
				}
			} else {
				if (source.markSupported()) {
					source.reset();
				} else {
					this.source.skip(-skipped);
				}
			}
		} catch (Exception exc) {
			// Ignore errors; the size is left unchanged.
		}
	}

	/**
	 * Checks the magic bytes 0x1f 0x8b and deflate method 8; reserved flag bits 0xE0 must be zero.
	 */
	public void readHeader(String charset) throws IOException {
		if (this.input.read() != 0x1f) {
			throw new SshException(102, "The GZIP header is invalid.");
		}

		if (this.input.read() != 0x8b) {
			throw new SshException(102, "The GZIP header is invalid.");
		}

		if (this.input.read() != 8) {
			throw new SshException(102, "The GZIP header is invalid.");
		}

		int flags = this.input.read();
		if ((flags & 0xE0) != 0) {
			throw new SshException(102, "The GZIP header is invalid.");
		}

		this.bytesConsumed += 4;

		this.modifiedSeconds = this.readIntLE();

		this.skipByte();
		this.skipByte();

		// Flag 4 means an extra field follows, prefixed by its two-byte length; its contents are
		// skipped.
		if ((flags & 4) != 0) {
			
			int chk1 = this.input.read();
			this.bytesConsumed += 1;
			if (chk1 == -1) {
				throw new SshException(102, "The GZIP header is invalid.");
			}

			byte xlen1 = (byte) (chk1 & 0xFF);
			int chk2 = this.input.read();
			this.bytesConsumed += 1;
			if (chk2 == -1) {
				throw new SshException(102, "The GZIP header is invalid.");
			}

			// The extra field length is an unsigned little-endian 16-bit value.
			int xlen = (xlen1 & 0xFF) + ((chk2 & 0xFF) << 8);

			byte[] buffer = new byte[xlen];
			for (int index = 0; index < buffer.length; index++) {
				this.skipByte();
			}
		}

		if ((flags & 8) != 0) {
			this.fileName = this.readHeaderString(charset);
		}

		if ((flags & 0x10) != 0) {
			this.comment = this.readHeaderString(charset);
		}

		// Flag 2 means a two-byte header CRC follows, which is skipped.
		if ((flags & 0x2) != 0) {
			this.skipByte();
			this.skipByte();
		}

		// A fresh CRC is started here so only the decompressed data of this member is checksummed.
		this.checksum = new java.util.zip.CRC32();
	}

	/**
	 * Pushes back the bytes the inflater buffered but did not use, so the next member's header is
	 * read from the right place.
	 */
	public void resetInflater() throws IOException {
		
		byte[] remaining = this.inflater.getRemainingBytes();
		((PushbackInputStream) this.input).unread(remaining, 0, remaining.length);
		this.bytesConsumed -= remaining.length;

		// Reset the inflater.
		this.inflater = new InflaterState();
	}

	@Override
	protected void readTrailer() throws IOException {
		
		// The trailer holds the CRC-32 followed by the input size modulo 2^32, both little-endian.
		byte[] data = this.readBytes(trailerSize);

		long crc32 = readLittleEndian(data, 0, 4) & 0xFFFFFFFFL;
		long uncompressedSize = (long)readLittleEndian(data, 4, 4) & 0xFFFFFFFFL;

		if (crc32 != this.checksum.getValue()) {
			throw new SshException(127, "The CRC-32 checksum is incorrect.");
		}
	}

	@Override
	public void close() throws IOException {

		// A second close returns at once, without checking or closing the input again.
		if (this.closed) {
			return;
		}

		// Check the checksum.
		if (this.expectedCrc != 0 && this.checksum != null
				&& this.expectedCrc != this.checksum.getValue()) {
			throw new SshException(127, "The CRC checksum is incorrect.");
		}

		if (this.closeSource) {
			this.input.close();
		}

		this.closed = true;
	}
}
