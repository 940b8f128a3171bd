package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the compressing output streams: the format's header goes out before the first byte, the
 * data through the encoder (a DeflatingWriter; none means the bytes pass unchanged) and the trailer
 * on close.
 */
class CompressedOutputStream extends OutputStream
{
	protected SinkStream sink = null;
	protected DeflatingWriter encoder = null;
	protected boolean initialized = false;
	protected boolean noWrap = false;
	protected boolean closeOutput = true;
	protected int compressionLevel = -1;
	private boolean started = false;
	private boolean closed = false;

	protected CompressedOutputStream()
	{
	}

	public CompressedOutputStream(OutputStream out)
	{
		this.sink = new SinkStream(out, null);
		this.initialized = true;
	}

	/**
	 * For zlib data: leave out the zlib header and checksum (raw deflate).
	 */
	public void setNoWrap(boolean noWrap)
	{
		this.noWrap = noWrap;
	}

	public void setCloseOutput(boolean closeOutput)
	{
		this.closeOutput = closeOutput;
	}

	/**
	 * 0 (store) to 9 (best); -1 for the default.
	 */
	public void setCompressionLevel(int level)
	{
		this.compressionLevel = level;
		if (encoder != null)
			encoder.setLevel(level);
	}

	public int getCompressionLevel()
	{
		return compressionLevel;
	}

	protected void writeHeader() throws IOException
	{
	}

	protected void writeTrailer() throws IOException
	{
	}

	private void start() throws IOException
	{
		if (!started)
		{
			started = true;
			writeHeader();
		}
	}

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (closed)
			throw new IOException("Stream closed.");
		start();
		if (encoder != null)
			encoder.write(b, off, len);
		else
			sink.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		sink.flush();
	}

	@Override
	public void close() throws IOException
	{
		if (closed)
			return;
		start();
		if (encoder != null)
			encoder.close();
		writeTrailer();
		sink.flush();
		closed = true;
		if (closeOutput)
			sink.close();
	}
}
