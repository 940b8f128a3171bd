package LorbeVel;

/**
 * Circular byte window. Wrapping uses a mask of size - 1, so size must be a power of two.
 */
public class SlidingWindow3 {
	
	private int size = 0;
	
	private int mask = 0;
	
	private byte[] buffer = null;
	
	private int filled = 0;
	
	private int position = 0;

	public SlidingWindow3(int size) {
		this.size = size;
		this.mask = size - 1;
		buffer = new byte[size];
	}
	
	public void putByte(int b) {
		filled++;
		buffer[ position++ ] = (byte) b;
		position &= mask;
	}

	private void copyLoop(int pos, int length, int distance) {
		for (int i=0; i<length; i++) {
			buffer[ position++ ] = buffer[ pos++ ];
			position &= mask;
			pos &= mask;
		}
	}
	
	/**
	 * The source is distance bytes back. When length exceeds distance, the copy goes byte by byte
	 * so that freshly written bytes repeat, as LZ77 needs.
	 */
	public void copyMatch(int length, int distance) {
		filled += length;
		int sourcePos = (position - distance) & mask;
		// The fast path is used only when neither range wraps. Otherwise copyLoop masks both
		// indices on every byte.
		if (sourcePos <= size-length && position < size-length) {
			if (length <= distance) {
				System.arraycopy(buffer, sourcePos, buffer, position, length);
				position += length;
			} else {
				for (int i=0; i<length;i++) {
					buffer[ position++ ] = buffer[ sourcePos + i ];
				}
			}
		} else {
			copyLoop(sourcePos, length, distance);
		}
	}
	
	public int readInput(BitReader in, int maxBytes) throws ParseException {
		if (size - filled < maxBytes) {
			maxBytes = size - filled;
		}
		if (in.getRemainingBytes() < maxBytes) {
			maxBytes = in.getRemainingBytes();
		}
		int count = 0;
		// A read that passes the array end is split in two. The second part goes to index 0 only
		// if the first part was filled completely.
		int freeBytesUntilEnd = size - position;
		if (maxBytes > freeBytesUntilEnd) {
			count = in.readBytes(buffer, position, freeBytesUntilEnd);
			if (count == freeBytesUntilEnd) {
				count += in.readBytes( buffer, 0, maxBytes - freeBytesUntilEnd );
			}
		} else {
			count = in.readBytes(  buffer, position, maxBytes );
		}
		position = (position + count) & mask;
		filled += count;
		return count;
	}
	
	public int freeSpace() {
		return size - filled;
	}

    public int available() {
        return filled;
    }
	
    /**
     * Copies out the oldest nbytes of the filled region in order. The tail part before index 0
     * comes first, then the part that ends at position.
     */
    public int readOut(byte[] result, int offset, int nbytes) throws ParseException {
		int position = this.position;
		if (nbytes > filled) {
			nbytes = filled;
		} else {
			position = (this.position - filled + nbytes) & mask;
		}
		int total = nbytes;
		int tailLength = nbytes - position;
		if (tailLength > 0) {
			System.arraycopy(buffer, size - tailLength, result, offset, tailLength);
			offset += tailLength;
			nbytes = position;
		}
		System.arraycopy(buffer, position - nbytes, result, offset, nbytes);
		filled -= total;
		if (filled < 0) {
			throw new ParseException(199, "window not filled");
		}
		return total;
	}
	
}
