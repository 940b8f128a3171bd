package LorbeVel;

/**
 * Base of the push-style codecs that DeflatingWriter drives: input is handed over with setInput
 * and taken with readByte; decode produces output into the caller's buffer (or through a hook);
 * markReady/markDone ask the codec to finish, isEndMarker/isIdle tell when it has. state 0 is the
 * start, 1 finishing, 2 finished and 3 taking data.
 */
abstract class RangeCodecBase
{
	protected int state = 0;
	protected BitOutputBuffer rangeDecoder = null;
	protected long totalIn = 0;
	private byte[] input = null;
	private int inputPos = 0;
	private int inputEnd = 0;

	/**
	 * Codes the pending input into out; returns the number of bytes written there.
	 */
	public abstract int decode(byte[] out, int off, int len) throws SshException;

	public void reset()
	{
		input = null;
		inputPos = 0;
		inputEnd = 0;
		totalIn = 0;
		if (rangeDecoder != null)
			rangeDecoder.reset();
	}

	public void setInput(byte[] buffer, int offset, int length)
	{
		input = buffer;
		inputPos = offset;
		inputEnd = offset + length;
	}

	public boolean isInputEnded()
	{
		return input == null || inputPos >= inputEnd;
	}

	/**
	 * The next input byte (0-255), or -1 when the input is used up.
	 */
	protected int readByte()
	{
		return isInputEnded() ? -1 : (input[inputPos++] & 0xFF);
	}

	/**
	 * Ends the current stream: the codec writes the rest of its output and the end marker.
	 */
	public void markReady()
	{
		if (state != 2)
			state = 1;
	}

	public boolean isEndMarker()
	{
		return state == 2;
	}

	/**
	 * Ends the input for good; the codec finishes like markReady.
	 */
	public void markDone()
	{
		markReady();
	}

	public boolean isIdle()
	{
		return state == 2;
	}

	/**
	 * Moves output still held in the bit buffer to out; returns the byte count.
	 */
	public int flushPending(byte[] out, int off, int len)
	{
		if (rangeDecoder == null)
			return 0;
		rangeDecoder.flushBits();
		return rangeDecoder.readInto(out, off, len);
	}
}
