package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers a stream and, when asked, turns bare LF into CRLF. It also lets bytes be pushed back in
 * front of unread data.
 */
class CrlfInputStream extends InputStream
{
	private byte[] buffer;
	private int position;
	private int count;
	private InputStream input;
	private boolean normalizeLineEnds;

	public CrlfInputStream(InputStream stream)
	{
		this.buffer = new byte[4096];
		this.position = 0;
		this.count = 0;
		this.input = null;
		this.normalizeLineEnds = false;
		this.input = stream;
	}

	public CrlfInputStream(InputStream stream, boolean normalizeLineEnds)
	{
		this(stream);
		this.normalizeLineEnds = normalizeLineEnds;
	}

	@Override
	public int available() throws IOException
	{
		int i = this.count - this.position + this.input.available();
		return i > 0 ? i : 0;
	}

	/**
	 * Keeps filling until length bytes are copied or the source ends. Returns -1 only when nothing
	 * at all was read.
	 */
	@Override
	public int read(byte[] array, int index, int length) throws IOException
	{
		int i = 0;
		int j = 0;
		while (i < length)
		{
			if (this.position >= this.count)
			{
				fill();
				if (this.count == 0)
				{
					return i == 0 ? -1 : i;
				}
			}
			j = length - i;
			if (this.count - this.position < j)
			{
				j = this.count - this.position;
			}
			System.arraycopy(this.buffer, this.position, array, index, j);
			this.position += j;
			index += j;
			i += j;
		}
		return i;
	}

	@Override
	public int read(byte[] array) throws IOException
	{
		return read(array, 0, array.length);
	}

	@Override
	public int read() throws IOException
	{
		// At end of stream this throws instead of returning -1 as InputStream normally does.
		if (this.position >= this.count)
		{
			fill();
			if (this.count == 0)
				throw new IOException("No more data.");
		}
		return this.buffer[(this.position++)] & 0xFF;
	}

	@Override
	public void close() throws IOException
	{
		this.input.close();
	}

	// Puts the given bytes in front of the not yet read data
	public void pushBack(byte[] bytes)
	{
		// The new buffer holds the pushed bytes followed by the unread bytes, and grows past 4096
		// when they do not fit.
		int i = bytes.length + this.count - this.position;
		byte[] newBuffer = new byte[i > 4096 ? i : 4096];
		System.arraycopy(bytes, 0, newBuffer, 0, bytes.length);
		System.arraycopy(this.buffer, this.position, newBuffer, bytes.length, this.count - this.position);
		this.buffer = newBuffer;
		this.position = 0;
		this.count = i;
	}

	private void fill() throws IOException
	{
		if (this.normalizeLineEnds)
		{
			this.count = 0;
			this.position = 0;
			// Reads at most 4095 bytes, so one more byte fits if the chunk ends in CR.
			this.count = this.input.read(this.buffer, this.position, 4095);
			if (this.count < 0)
			{
				this.count = 0;
			}
			if (this.count > 0)
			{
				// Keep a trailing CR together with a following LF
				if ((this.buffer[(this.count - 1)] == 13) && (this.input.read(this.buffer, this.count, 1) == 1))
				{
					this.count += 1;
				}
				// Replace every LF that is not preceded by CR with CRLF
				ByteBuilder converted = new ByteBuilder(this.count);
				int i = 0;
				for (int j = 0; j < this.count; j++)
				{
					if (this.buffer[j] != 10)
						continue;
					// An LF at index 0 is always treated as bare, since the byte before it is in
					// an earlier chunk.
					if ((j == 0) || ((j > 0) && (this.buffer[(j - 1)] != 13)))
					{
						converted.appendRange(this.buffer, i, j);
						converted.appendText("\r\n");
						i = j + 1;
					}
				}
				if (i < this.count)
				{
					converted.appendRange(this.buffer, i, this.count);
				}
				// Conversion can grow the data up to twice its size. Output that is too large
				// replaces the buffer, which then stays larger for later fills.
				if (converted.length() <= 4096)
				{
					System.arraycopy(converted.toByteArray(), 0, this.buffer, 0, converted.length());
				}
				else
				{
					this.buffer = converted.toByteArray();
				}
				this.count = converted.length();
			}
		}
		else
		{
			this.count = 0;
			this.position = 0;
			this.count = this.input.read(this.buffer, this.position, 4096);
			if (this.count < 0)
			{
				this.count = 0;
			}
		}
	}
}
