package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes one raw Snappy block: a varint with the uncompressed length (readHeader), then literal
 * and copy elements. The block is decoded whole on the first read and then handed out.
 */
public class InflaterStream extends InputStream
{
	private final InputStream source;
	private boolean headerRead = false;
	private int uncompressedLength = 0;
	private byte[] output = null;
	private int position = 0;

	public InflaterStream(InputStream source)
	{
		this.source = source;
	}

	/**
	 * Reads the little-endian base-128 varint holding the uncompressed length.
	 */
	public void readHeader() throws IOException
	{
		int value = 0;
		for (int shift = 0; ; shift += 7)
		{
			if (shift > 28)
				throw new ParseException("Snappy format error, invalid uncompressed length");
			int b = readByte();
			value |= (b & 0x7f) << shift;
			if ((b & 0x80) == 0)
				break;
		}
		uncompressedLength = value;
		headerRead = true;
	}

	public int getUncompressedLength()
	{
		return uncompressedLength;
	}

	@Override
	public int read() throws IOException
	{
		decode();
		return (position < output.length) ? (output[position++] & 0xff) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		decode();
		if (len == 0)
			return 0;
		if (position >= output.length)
			return -1;
		int n = Math.min(len, output.length - position);
		System.arraycopy(output, position, b, off, n);
		position += n;
		return n;
	}

	private int readByte() throws IOException
	{
		int b = source.read();
		if (b < 0)
			throw new ParseException("Snappy format error, unexpected end of data");
		return b;
	}

	private int readLE(int count) throws IOException
	{
		int value = 0;
		for (int i = 0; i < count; i++)
			value |= readByte() << (8 * i);
		return value;
	}

	private void decode() throws IOException
	{
		if (output != null)
			return;
		if (!headerRead)
			readHeader();
		if (uncompressedLength < 0)
			throw new ParseException("Snappy format error, invalid uncompressed length");
		byte[] out = new byte[uncompressedLength];
		int pos = 0;
		int tag;
		while (pos < out.length && (tag = source.read()) >= 0)
		{
			int type = tag & 3;
			if (type == 0)
			{
				int len = tag >>> 2;
				if (len >= 60)
					len = readLE(len - 59);
				len += 1;
				if (len <= 0 || len > out.length - pos)
					throw new ParseException("Snappy format error, literal too long");
				int off = 0;
				while (off < len)
				{
					int n = source.read(out, pos + off, len - off);
					if (n < 0)
						throw new ParseException("Snappy format error, unexpected end of data");
					off += n;
				}
				pos += len;
				continue;
			}
			int len;
			int offset;
			if (type == 1)
			{
				len = 4 + ((tag >>> 2) & 7);
				offset = ((tag >>> 5) << 8) | readByte();
			}
			else if (type == 2)
			{
				len = 1 + (tag >>> 2);
				offset = readLE(2);
			}
			else
			{
				len = 1 + (tag >>> 2);
				offset = readLE(4);
			}
			if (offset <= 0 || offset > pos || len > out.length - pos)
				throw new ParseException("Snappy format error, invalid copy offset");
			// byte by byte, since a copy may overlap the bytes it produces
			for (int i = 0; i < len; i++, pos++)
				out[pos] = out[pos - offset];
		}
		if (pos != out.length)
			throw new ParseException("Snappy format error, data shorter than the declared length");
		output = out;
	}
}
