package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Inflates deflate data. readHeader takes the two zlib header bytes (and the dictionary id) unless
 * no-wrap is set; CodecPipeline strips the header itself and reads the raw body.
 */
class DeflateInputStream extends InflaterStreamBase
{
	public DeflateInputStream(InputStream input, boolean closeSource) throws IOException
	{
		super(input, new InflaterState(), 4096);
		this.closeSource = closeSource;
	}

	/**
	 * Streaming input arrives in pieces: running out of it is not the end of the data.
	 */
	public void setStreaming(boolean streaming)
	{
		setAutoRefill(streaming);
		setNonBlocking(streaming);
	}

	@Override
	public void readHeader(String charset) throws IOException
	{
		if (noWrap)
			return;
		byte[] header = readBytes(2);
		if ((header[0] & 0x0F) != 8 || (((header[0] & 0xFF) << 8) | (header[1] & 0xFF)) % 31 != 0)
			throw new SshException(102, "The deflate header is invalid.");
		if ((header[1] & 0x20) != 0)
			readBytes(4);
	}

	@Override
	public void resetInflater() throws IOException
	{
		this.inflater = new InflaterState();
	}

	@Override
	public void close() throws IOException
	{
		if (closed)
			return;
		closed = true;
		if (closeSource)
			input.close();
	}
}
