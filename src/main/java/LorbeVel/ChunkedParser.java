package LorbeVel;

/**
 * Base of parsers that take their input in chunks of the size they ask for: a subclass calls
 * expect(n) to ask for the next n bytes, and process is called once those n bytes have arrived.
 * When process asks for nothing new, the same count is read again. expect(0) ends the parse.
 */
abstract class ChunkedParser
{
	private byte[] chunk = new byte[0];
	private int filled;
	private boolean done = true;

	/** Asks for the next count bytes; 0 ends the parse. */
	protected void expect(int count)
	{
		done = count <= 0;
		chunk = new byte[Math.max(count, 0)];
		filled = 0;
	}

	/** Handles the bytes last asked for, data[where] to data[where + length - 1]. */
	public abstract void process(byte data[], int where, int length);

	/**
	 * Takes bytes from data until the parse ends; returns how many were taken (bytes after the
	 * end are left to the caller).
	 */
	public int write(byte[] data, int offset, int length)
	{
		int taken = 0;
		while (taken < length && !done)
		{
			int n = Math.min(chunk.length - filled, length - taken);
			System.arraycopy(data, offset + taken, chunk, filled, n);
			filled += n;
			taken += n;
			if (filled == chunk.length)
			{
				byte[] full = chunk;
				filled = 0;
				process(full, 0, full.length);
			}
		}
		return taken;
	}
}
