package LorbeVel;

public class ByteArrays {
    public static final byte[] EMPTY = new byte[0];
    
	/**
	 * Clamps the offset and length into the buffer, so out-of-range input gives a shorter or empty
	 * copy instead of an exception.
	 */
	public static byte[] slice(byte buffer[], int offset, int length) {
		if (buffer == null) return EMPTY;
		
		if (offset < 0)
			offset = 0;
		else if (offset > buffer.length)
			offset = buffer.length;
		
		if (length < 0) length = 0;
		// For a 10-byte buffer, offset 8 and length 5, the length becomes 2.
		if (offset + length > buffer.length) length = buffer.length - offset;
		
		return copyRange(buffer, offset, length);
	}
	
	private static byte[] copyRange(byte[] buffer, int offset, int length) {
		byte[] newBuffer = new byte[length];
		System.arraycopy(buffer, offset, newBuffer, 0, length);
		return newBuffer;
	}
}
