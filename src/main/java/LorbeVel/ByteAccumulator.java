package LorbeVel;

class ByteAccumulator
{
	private byte[] buffer = new byte[256];

	private int length;
    
    private int mark = -1;

	ByteAccumulator appendBytes(byte[] bytes)
	{
		return appendBytesRange(bytes, 0, bytes.length);
	}

	ByteAccumulator appendBytesRange(byte[] bytes, int start, int end)
	{
		if (bytes != null)
		{
			// end is exclusive. A null array appends nothing and returns this.
			int cpyCount = (end - start);
			ensureCapacity(cpyCount);

			System.arraycopy(bytes, start, buffer, length, cpyCount);

			length += cpyCount;
		}

		return this;
	}

	ByteAccumulator appendInt(int value)
	{
		return appendBytes(StringUtil.toBytes(value));
	}

	/**
	 * Grows the buffer so that it can hold the given number of additional bytes.
	 * 
	 * @param inc
	 */
	private void ensureCapacity(int inc)
	{
		int ninc = length + inc;
		if (buffer.length < ninc)
		{
			try
			{
				// Allocates a quarter more than needed to cut down on repeated copies. Example:
				// 256 used plus 100 needed gives 356 + 89 = 445.
				byte[] nbuf = new byte[ninc + ninc / 4];
				System.arraycopy(buffer, 0, nbuf, 0, length);
				buffer = nbuf;
			}
			catch (OutOfMemoryError e)
			{
				// Heap exhaustion is turned into a CodedException for callers.
				throw new CodedException("Java heap space out of memory.");
			}
		}
	}

	byte[] toByteArray()
	{
		// Returns a copy trimmed to length, so spare capacity never leaks out.
		byte[] result = new byte[length];
		System.arraycopy(buffer, 0, result, 0, length);

		return result;
	}
	
	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Only the first length bytes are decoded.
		return StringUtil.decode(buffer, 0, length);
	}
}
