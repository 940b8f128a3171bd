package LorbeVel;

public class BigEndianBlockCoder extends RandomGenerator {

	private byte[] pending = new byte[4];
	private int pendingLength = 0;

	public void fillBytes(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return;

		int blockLength;
		int offset = 0;
		byte[] temp = pending;
		if (pendingLength > 0) {
			// Use the bytes left over from the previous block first
			blockLength = (bytes.length - offset) < (4 - pendingLength) ? (bytes.length - offset)
					: (4 - pendingLength);
			// Copying from index pendingLength assumes the pending buffer still holds the earlier
			// block; temp aliases pending, so the loop below overwrites it.
			System.arraycopy(pending, pendingLength, bytes, 0, blockLength);
			pendingLength += blockLength;
			offset += blockLength;
		}

		for (blockLength = bytes.length - offset; blockLength > 0; blockLength = bytes.length - offset) {
			writeIntBigEndian(nextInt(), temp, 0);
			int copyLimit = blockLength > 4 ? 4 : blockLength;
			System.arraycopy(temp, 0, bytes, offset, copyLimit);
			offset += copyLimit;
			pendingLength += copyLimit;
		}

		pending = temp;
		// For example, asking for 6 bytes uses one full int and 2 bytes of a second, leaving
		// pendingLength at 2.
		pendingLength %= 4;
	}

	public void seedFromBytes(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return;

		// Pad to a multiple of 4 bytes and read the seed as big-endian ints
		byte[] temp = new byte[((bytes.length + 3) / 4) * 4];
		System.arraycopy(bytes, 0, temp, 0, bytes.length);
		int[] seed = new int[(bytes.length + 3) / 4];
		for (int i = 0; i < seed.length; i++)
			seed[i] |= readIntBigEndian(temp, i * 4);

		setSeed(seed);
	}

	private static void writeIntBigEndian(int intValue, byte[] bytes, int index) {
		bytes[index] = (byte) (intValue >>> 24);
		bytes[index + 1] = (byte) (intValue >>> 16);
		bytes[index + 2] = (byte) (intValue >>> 8);
		bytes[index + 3] = (byte) intValue;
	}

	private static int readIntBigEndian(byte[] bytes, int index) {
		return (bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16
				| (bytes[index + 2] & 0xff) << 8 | (bytes[index + 3] & 0xff);
	}
}
