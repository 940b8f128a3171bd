package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Compresses data piece by piece into one zlib stream (RFC 1950); each call returns the compressed
 * bytes produced so far, finish the rest with the Adler-32 trailer. Done by the JDK's Deflater.
 */
class ZlibCompressor
{
	private final Deflater deflater = new Deflater();
	private final byte[] buffer = new byte[8192];

	byte[] compress(byte[] data)
	{
		return compress(data, 0, data.length);
	}

	byte[] compress(byte[] data, int offset, int length)
	{
		deflater.setInput(data, offset, length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// all of the input is taken before returning, so the caller may reuse its array
		while (!deflater.needsInput())
		{
			int n = deflater.deflate(buffer);
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	byte[] finish()
	{
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (!deflater.finished())
		{
			int n = deflater.deflate(buffer);
			out.write(buffer, 0, n);
		}
		deflater.end();
		return out.toByteArray();
	}
}
