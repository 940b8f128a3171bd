package LorbeVel;

/**
 * Packs bits least-significant first into bytes, two bytes at a time, growing the buffer as
 * needed.
 */
public class BitOutputBuffer
{
	protected byte [] buffer = new byte [32768 + 300];
	/**
	 * The 20-byte margin below capacity lets a pending pair of bytes be written before grow is
	 * checked.
	 */
	int readPos, writePos, bitBuffer, bitCount, limit = 32768 + 300 - 20;
	
	public void reset ()
	{
		readPos = writePos = bitCount = bitBuffer = 0; 
	}
	
	public void grow ()
	{
		byte [] newBuffer = new byte [buffer.length * 2];
		System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
		buffer = newBuffer;
		limit = buffer.length - 20;
	}
	
	public void flushBits ()
	{
		if (writePos == buffer.length)
			grow();
		
		if (bitCount > 0)
			buffer [writePos++] = (byte) bitBuffer;
		
		// Up to 15 pending bits can remain, so a flush may write one or two bytes.
		if (bitCount > 8)
			buffer [writePos++] = (byte) (bitBuffer >> 8);
		
		bitCount = 0;
		bitBuffer = 0;
	}
	
	public void writeBits (int value, int count)
	{
		bitBuffer |= value << bitCount;
		bitCount += count;
		
		if (bitCount >= 16)
		{
			if (writePos > limit)
				grow();
			
			buffer [writePos++] = (byte) bitBuffer;
			buffer [writePos++] = (byte) (bitBuffer >> 8);
			// Unsigned shift keeps the bits above 16 from being sign-filled.
			bitBuffer >>>= 16;
			bitCount -= 16;
		}
	}

	public boolean isEmpty ()
	{
		return writePos == 0;
	}

	public int readInto (byte [] dst, int offset, int length)
	{
		// One whole pending byte is moved into the buffer before reading, so fewer than 8 bits
		// stay pending.
		if (bitCount >= 8)
		{
			buffer [writePos++] = (byte) bitBuffer;
			bitBuffer >>>= 8;
			bitCount -= 8;
		}
		
		int available = Math.min(length, writePos - readPos);
		System.arraycopy(buffer, readPos, dst, offset, available);
		
		readPos += available;
		
		// Once fully drained both positions return to 0 so the buffer is reused from the start.
		if (readPos == writePos)
			writePos = readPos = 0;
		
		return available;
	}
}
