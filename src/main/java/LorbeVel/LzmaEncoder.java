package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;
import org.tukaani.xz.UnsupportedOptionsException;

/**
 * Raw LZMA encoder (the counterpart of LzmaDecoder): the coding itself is done by the xz library
 * (org.tukaani:xz); writeProperties gives the 5-byte header that LzmaDecoder.setPropertiesFromHeader
 * reads.
 */
class LzmaEncoder
{
	private final LZMA2Options options = new LZMA2Options();
	private int props = -1;

	public void setDictionarySize(int dictionarySize)
	{
		try
		{
			options.setDictSize(Math.max(dictionarySize, LZMA2Options.DICT_SIZE_MIN));
		}
		catch (UnsupportedOptionsException e)
		{
			throw new SshException(e, 101, "Unsupported LZMA dictionary size: " + dictionarySize);
		}
	}

	public void setFastBytes(int fastBytes)
	{
		try
		{
			options.setNiceLen(fastBytes);
		}
		catch (UnsupportedOptionsException e)
		{
			throw new SshException(e, 101, "Unsupported LZMA fast bytes: " + fastBytes);
		}
	}

	/**
	 * Compresses inSize bytes of in (all of it when inSize is negative, then with an end marker) to
	 * out. outSize and progress are not used: the output is not limited and no progress is reported.
	 */
	public void code(InputStream in, OutputStream out, long inSize, long outSize, Object progress) throws IOException
	{
		LZMAOutputStream lzma = new LZMAOutputStream(out, options, inSize < 0);
		props = lzma.getProps();
		byte[] buffer = new byte[65536];
		long left = inSize;
		while (inSize < 0 || left > 0)
		{
			int n = in.read(buffer, 0, (inSize < 0) ? buffer.length : (int) Math.min(buffer.length, left));
			if (n < 0)
				break;
			lzma.write(buffer, 0, n);
			left -= n;
		}
		lzma.finish();
	}

	/**
	 * The properties byte ((pb * 5 + lp) * 9 + lc) and the dictionary size, low byte first.
	 */
	public void writeProperties(OutputStream out) throws IOException
	{
		int p = (props >= 0) ? props : (options.getPb() * 5 + options.getLp()) * 9 + options.getLc();
		out.write(p);
		int dictSize = options.getDictSize();
		for (int i = 0; i < 4; i++)
			out.write((dictSize >>> (8 * i)) & 0xFF);
	}

}
