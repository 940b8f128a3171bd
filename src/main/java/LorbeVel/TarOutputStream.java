package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * Writes a GZIP member: header (with the file name, in the given encoding), raw deflate data and
 * the CRC-32 / size trailer.
 */
class TarOutputStream extends CompressedOutputStream
{
	private final String encoding;
	private final CRC32 crc = new CRC32();
	private long size = 0;
	private String name = "";

	public TarOutputStream(OutputStream out)
	{
		this(out, null, null);
	}

	public TarOutputStream(OutputStream out, String encoding, ArchiveCompressor progress)
	{
		this.sink = new SinkStream(out, progress);
		this.encoder = new DeflatingWriter(this.sink);
		this.encoding = encoding;
		this.initialized = true;
	}

	/**
	 * The original file name stored in the header; empty for none.
	 */
	public void setName(String name)
	{
		this.name = (name == null) ? "" : name;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		super.write(b, off, len);
		crc.update(b, off, len);
		size += len;
	}

	@Override
	protected void writeHeader() throws IOException
	{
		byte[] nameBytes = name.isEmpty() ? new byte[0]
				: name.getBytes(StringUtils.isNullOrEmpty(encoding) ? Charset.forName("UTF-8") : Charset.forName(encoding));
		int mtime = (int) (System.currentTimeMillis() / 1000);
		// ID1 ID2 CM=8 (deflate), FLG (FNAME when a name is set), MTIME, XFL, OS=255 (unknown)
		byte[] header = { 0x1f, (byte) 0x8b, 8, (byte) (nameBytes.length > 0 ? 8 : 0), (byte) mtime, (byte) (mtime >> 8),
				(byte) (mtime >> 16), (byte) (mtime >> 24), (byte) (compressionLevel == 9 ? 2 : (compressionLevel == 1 ? 4 : 0)), (byte) 255 };
		sink.write(header, 0, header.length);
		if (nameBytes.length > 0)
		{
			sink.write(nameBytes, 0, nameBytes.length);
			sink.writeLength(0);
		}
	}

	@Override
	protected void writeTrailer() throws IOException
	{
		encoder.writeInt((int) crc.getValue());
		encoder.writeInt((int) size);
	}
}
