package LorbeVel;

public class BitReader {
	/*	 
	 * 	Bit reader class for reading little-endian bit fields from a byte stream
	 *
	 */
	private byte[] buffer;
	private int pos = 0;
	private int limit = 0;
	private int bitBuffer = 0;
	private int bitCount = 0;
	
	public int peekBits(int bitLength) {
		/* Peeks at the next n bits, or returns -1 when the end of the input
		* is reached first. */
	
		if (bitCount < bitLength) {
			if (pos  == limit) { //End of stream
				return -1;
			} else {
				if (pos == limit-1) { //One index before end of stream, handle single byte
					if (bitCount + 8 < bitLength) { //Not enough bits before end of stream
						return -1;
					} else {
						bitBuffer |= (buffer[pos++] & 0xFF) << bitCount;
						bitCount += 8;
					}
				} else { //Handle two bytes
					// Java evaluates left to right, so the first byte is the low one: 0x34 then
					// 0x12 with bitCount 0 gives 0x1234.
					bitBuffer |= ((buffer[pos++] & 0xFF) | ((buffer[pos++] & 0xFF) << 8)) << bitCount;
					bitCount += 16;
				}
			}
		}
		return bitBuffer & ((1 << bitLength) - 1); //Mask to the requested bits
	}
	
	/**
	 * Callers skip at most bitCount bits, as after a successful peek.
	 */
	public void skipBits(int count) {
		/* Skips over n bits in the bit buffer. */
		bitBuffer >>= count;
		bitCount -= count;
	}

	public int readBits(int count) throws SshException {
		/* Reads n bits and consumes them if they were available. */
		int bits = peekBits(count);
		if (bits != -1)
			skipBits(count);
		return bits;
	}

	public int tryReadBits(int count) {
		/* Reads n bits; returns -1 if not enough bits were found. */
		int bits = peekBits(count);
		if (bits != -1)
			skipBits(count);
		return bits;
	}

	public int getBitCount() {
		/* Gets the number of bits available in the bit buffer. */
		return bitCount;
	}

	public int getRemainingBytes() {
		/* Gets the number of bytes left in the input and the bit buffer. */
		return (limit - pos) + (bitCount >> 3);
	}

	public void alignToByte() {
		/* Skips to the next byte boundary in the input buffer. */
		bitBuffer >>= (bitCount & 7);
		// Rounds bitCount down to whole bytes, e.g. 13 becomes 8 after dropping 5 bits.
		bitCount &= 0xfff8;
	}

	public boolean isEmpty() {
		/* Checks if at end of buffer */
		return pos == limit;
	}

	public int readBytes(byte[] buffer, int offset, int length) {
		/* Copies data from the input buffer into a byte array. */
		int bytes = 0;

		//First Strip out the bits left in the buffer
		while (bitCount > 0 && length > 0) {
			buffer[offset++] = (byte)bitBuffer;
			bitBuffer >>= 8;
			bitCount -= 8;
			length--;
			bytes++;
		}

		//Check again for full buffer
		if (length == 0) {
			return bytes;
		}

		//Now copy the leftover data
		int remaining = limit - pos;
		if (length > remaining) length = remaining; //Handle peek over end of buffer
		System.arraycopy(this.buffer, pos, buffer, offset, length);
		pos += length;
	
		//Align the rest
		if ((pos - limit & 1) != 0) {
			bitBuffer = this.buffer[pos++] & 0xFF;
			bitCount = 8;
		}
		return bytes + length;
	}
	
	public void setInput(byte[] buffer, int offset, int length) throws SshException {
		/* Sets the next input for the bit reader. */
		//Combine the existing buffer with the new buffer
		if (pos < limit) {
			// Unread bytes of the old input go ahead of the new data, so none are lost.
			byte[] newBuffer = new byte[length + this.limit - this.pos];
			System.arraycopy(this.buffer, pos, newBuffer, 0, limit - pos);
			System.arraycopy(buffer, offset, newBuffer, limit - pos, length);
			buffer = newBuffer;
			offset = 0;
			length = buffer.length;
		}
	
		//Now, store the buffer
		if (offset < 0 || length + offset > buffer.length || offset > length+offset) {
            throw new SshException(199, "Argument out of range");
		}
		int end = offset + length;
	
		//If length is odd, shift off first byte
		if ((length & 1) != 0) {
			bitBuffer |= (buffer[offset++] & 0xFF) << bitCount;
			bitCount += 8;
		}
		this.buffer = buffer;
		this.pos = offset;
		this.limit = end;
	}
}
