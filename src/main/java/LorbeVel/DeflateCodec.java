package LorbeVel;

import java.util.zip.Deflater;

/**
 * The default codec of DeflatingWriter: raw deflate (no zlib wrapper) at a chosen level, done by
 * the JDK's Deflater.
 */
class DeflateCodec extends RangeCodecBase
{
	private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);

	public void setLevel(int level)
	{
		deflater.setLevel(level);
	}

	@Override
	public int decode(byte[] out, int off, int len) throws SshException
	{
		if (state == 0)
			state = 3;
		if (state == 2)
			return 0;
		while (true)
		{
			if (deflater.needsInput() && !isInputEnded())
			{
				byte[] chunk = new byte[4096];
				int n = 0;
				int b;
				while (n < chunk.length && (b = readByte()) != -1)
					chunk[n++] = (byte) b;
				totalIn += n;
				deflater.setInput(chunk, 0, n);
			}
			if (state == 1 && isInputEnded())
			{
				deflater.finish();
				int n;
				// a call right after a level change may only apply the new level
				do
					n = deflater.deflate(out, off, len);
				while (n == 0 && !deflater.finished());
				if (deflater.finished())
					state = 2;
				return n;
			}
			int n = deflater.deflate(out, off, len);
			// nothing out yet while the deflater buffers: give it the rest of the input first
			if (n > 0 || isInputEnded())
				return n;
		}
	}
}
