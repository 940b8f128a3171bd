package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The byte sink under the compressing output streams: writes to an output stream and reports each
 * piece written to an optional progress listener. writeLength writes a single byte.
 */
class SinkStream implements ChunkWriter3
{
	private final OutputStream out;
	private final ArchiveCompressor progress;

	SinkStream(OutputStream out, ArchiveCompressor progress)
	{
		this.out = out;
		this.progress = progress;
	}

	@Override
	public void setCompressed(boolean compressed)
	{
		// A plain stream has no chunk flags.
	}

	@Override
	public void write(byte[] data, int start, int length) throws IOException
	{
		if (length <= 0)
			return;
		out.write(data, start, length);
		if (progress != null)
			progress.onData(data, start, length);
	}

	@Override
	public void writeLength(int value) throws IOException
	{
		write(new byte[] { (byte) value }, 0, 1);
	}

	@Override
	public void finish() throws IOException
	{
		out.flush();
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	void close() throws IOException
	{
		out.close();
	}
}
