package LorbeVel;

import java.util.zip.Inflater;

/**
 * Raw deflate inflater (no zlib wrapper) that can hand back the input it was given but did not use,
 * so the bytes after the end of a deflate stream can be read by the caller.
 */
class InflaterState extends Inflater
{
	private byte[] lastInput = new byte[0];
	private int lastEnd = 0;

	InflaterState()
	{
		super(true);
	}

	InflaterState(boolean noWrap)
	{
		super(noWrap);
	}

	@Override
	public void setInput(byte[] input, int off, int len)
	{
		super.setInput(input, off, len);
		lastInput = input;
		lastEnd = off + len;
	}

	/**
	 * The bytes of the last input not consumed by the inflater.
	 */
	byte[] getRemainingBytes()
	{
		int n = getRemaining();
		byte[] rest = new byte[n];
		System.arraycopy(lastInput, lastEnd - n, rest, 0, n);
		return rest;
	}
}
