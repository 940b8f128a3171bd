package LorbeVel;

import java.io.InputStream;

/**
 * An input stream over bytes appended to it piece by piece (CodecPipeline feeds it as data
 * arrives); compact drops the bytes already read.
 */
class BufferedByteInputStream extends InputStream
{
	private byte[] buffer = new byte[4096];
	private int start = 0;
	private int end = 0;

	public void append(byte[] data)
	{
		if (data != null)
			append(data, 0, data.length);
	}

	public void append(byte[] data, int offset, int length)
	{
		if (data == null || length <= 0)
			return;
		if (end + length > buffer.length)
		{
			compact();
			if (end + length > buffer.length)
			{
				byte[] grown = new byte[Math.max(buffer.length * 2, end + length)];
				System.arraycopy(buffer, 0, grown, 0, end);
				buffer = grown;
			}
		}
		System.arraycopy(data, offset, buffer, end, length);
		end += length;
	}

	/**
	 * Moves the unread bytes to the start of the buffer.
	 */
	public void compact()
	{
		if (start == 0)
			return;
		System.arraycopy(buffer, start, buffer, 0, end - start);
		end -= start;
		start = 0;
	}

	@Override
	public int read()
	{
		return (start < end) ? (buffer[start++] & 0xFF) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		if (len == 0)
			return 0;
		if (start >= end)
			return -1;
		int n = Math.min(len, end - start);
		System.arraycopy(buffer, start, b, off, n);
		start += n;
		return n;
	}

	@Override
	public int available()
	{
		return end - start;
	}
}
