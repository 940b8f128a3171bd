package LorbeVel;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;

/**
 * Inflating stream over a deflate body: feeds the source to the inflater, keeps a CRC-32 of the
 * output, and at the end of the body returns the unused input to a pushback source and reads the
 * trailer of the format (subclasses override readTrailer).
 */
abstract class InflaterStreamBase extends CodecInputStream
{
	protected InflaterState inflater;
	protected long bytesConsumed = 0;
	protected CRC32 checksum = new CRC32();
	protected long expectedCrc = 0;
	protected boolean closeSource = true;
	protected boolean closed = false;
	protected String encoding = null;
	private boolean trailerEnabled = false;
	private boolean ended = false;
	private final byte[] buffer;

	InflaterStreamBase(InputStream input, InflaterState inflater, int bufferSize)
	{
		super(input);
		this.inflater = inflater;
		this.buffer = new byte[(bufferSize > 0) ? bufferSize : 4096];
	}

	/**
	 * Whether readTrailer runs when the deflate body ends.
	 */
	void setTrailerEnabled(boolean enabled)
	{
		this.trailerEnabled = enabled;
	}

	/**
	 * The number of compressed bytes (headers included) taken from the source so far.
	 */
	long getBytesRead()
	{
		return bytesConsumed;
	}

	boolean isClosed()
	{
		return closed;
	}

	/**
	 * The charset of the names and comments in the headers.
	 */
	void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	void useDefaultCharset()
	{
		this.encoding = Charset.defaultCharset().name();
	}

	/**
	 * Reads the rest of the current entry (checking its trailer).
	 */
	void finishEntry() throws IOException
	{
		byte[] skip = new byte[4096];
		while (!ended && read(skip, 0, skip.length) >= 0)
		{
		}
	}

	/**
	 * Starts the next entry (member) of the source: a fresh inflater and the next header.
	 */
	void prepareNextEntry() throws IOException
	{
		resetInflater();
		// At the end of the source there is no next entry: the stream stays ended.
		if (input instanceof PushbackInputStream)
		{
			int next = input.read();
			if (next < 0)
				return;
			((PushbackInputStream) input).unread(next);
		}
		ended = false;
		readHeader(encoding);
	}

	public abstract void readHeader(String charset) throws IOException;

	public abstract void resetInflater() throws IOException;

	/**
	 * Reads the format's trailer after the deflate body; none by default.
	 */
	protected void readTrailer() throws IOException
	{
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (closed)
			throw new IOException("Stream closed.");
		if (len == 0)
			return 0;
		if (ended)
			return -1;
		while (true)
		{
			int n;
			try
			{
				n = inflater.inflate(b, off, len);
			}
			catch (DataFormatException e)
			{
				throw new SshException(e, 102, "Invalid compressed data: " + e.getMessage());
			}
			if (n > 0)
			{
				checksum.update(b, off, n);
				return n;
			}
			if (inflater.finished())
			{
				endBody();
				return -1;
			}
			if (inflater.needsDictionary())
				throw new SshException(102, "Invalid compressed data: a preset dictionary is required.");
			if (inflater.needsInput())
			{
				if (nonBlocking && input.available() <= 0)
					return 0;
				int got = input.read(buffer, 0, buffer.length);
				if (got < 0)
					throw new EOFException("Unexpected end of compressed data.");
				bytesConsumed += got;
				inflater.setInput(buffer, 0, got);
			}
		}
	}

	@Override
	public int available() throws IOException
	{
		if (closed || ended)
			return 0;
		return (inflater.needsInput() && input.available() <= 0) ? 0 : 1;
	}

	private void endBody() throws IOException
	{
		ended = true;
		byte[] remaining = inflater.getRemainingBytes();
		if (remaining.length > 0 && input instanceof PushbackInputStream)
		{
			((PushbackInputStream) input).unread(remaining, 0, remaining.length);
			bytesConsumed -= remaining.length;
			inflater.setInput(new byte[0], 0, 0);
		}
		if (trailerEnabled)
			readTrailer();
	}

	protected void skipByte() throws IOException
	{
		if (input.read() < 0)
			throw new EOFException("Unexpected end of data.");
		bytesConsumed++;
	}

	protected byte[] readBytes(int count) throws IOException
	{
		byte[] data = new byte[count];
		int off = 0;
		while (off < count)
		{
			int n = input.read(data, off, count - off);
			if (n < 0)
				throw new EOFException("Unexpected end of data.");
			off += n;
		}
		bytesConsumed += count;
		return data;
	}

	protected int readIntLE() throws IOException
	{
		return readLittleEndian(readBytes(4), 0, 4);
	}

	/**
	 * Up to four bytes, least significant first.
	 */
	static int readLittleEndian(byte[] data, int offset, int length)
	{
		int value = 0;
		for (int i = length - 1; i >= 0; i--)
			value = (value << 8) | (data[offset + i] & 0xFF);
		return value;
	}
}
