package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the decoding streams of CodecPipeline; by itself it passes the source bytes through
 * unchanged. Non-blocking mode returns 0 instead of waiting when the source has nothing available.
 */
class CodecInputStream extends InputStream
{
	protected InputStream input;
	protected boolean noWrap = false;
	protected boolean nonBlocking = false;
	protected boolean autoRefill = false;

	CodecInputStream(InputStream input)
	{
		this.input = input;
	}

	/**
	 * True when the compressed data carries no zlib wrapper (header and Adler-32 trailer).
	 */
	public void setNoWrap(boolean noWrap)
	{
		this.noWrap = noWrap;
	}

	public void setNonBlocking(boolean nonBlocking)
	{
		this.nonBlocking = nonBlocking;
	}

	/**
	 * True when the source is a buffer that is refilled between reads, so running dry is not the end
	 * of the data.
	 */
	public void setAutoRefill(boolean autoRefill)
	{
		this.autoRefill = autoRefill;
	}

	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		return (n <= 0) ? -1 : (one[0] & 0xFF);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (nonBlocking && input.available() <= 0)
			return autoRefill ? 0 : -1;
		return input.read(b, off, len);
	}

	@Override
	public int available() throws IOException
	{
		return input.available();
	}

	@Override
	public void close() throws IOException
	{
		input.close();
	}
}
