package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Adler32;

/**
 * Writes a zlib stream (RFC 1950): two header bytes, raw deflate data and the Adler-32 of the data,
 * most significant byte first; with no-wrap only the raw deflate data.
 */
class DeflateOutputStream extends CompressedOutputStream
{
	private final Adler32 adler = new Adler32();

	public DeflateOutputStream(OutputStream out)
	{
		this.sink = new SinkStream(out, null);
		this.encoder = new DeflatingWriter(this.sink);
		this.initialized = true;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		super.write(b, off, len);
		adler.update(b, off, len);
	}

	@Override
	protected void writeHeader() throws IOException
	{
		if (noWrap)
			return;
		// CMF 0x78: deflate with a 32 KiB window; FLG 0x9C: default level, check bits make 0x789C a
		// multiple of 31.
		sink.writeLength(0x78);
		sink.writeLength(0x9C);
	}

	@Override
	protected void writeTrailer() throws IOException
	{
		if (noWrap)
			return;
		int value = (int) adler.getValue();
		sink.writeLength(value >>> 24);
		sink.writeLength(value >>> 16);
		sink.writeLength(value >>> 8);
		sink.writeLength(value);
	}
}
