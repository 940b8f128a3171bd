package LorbeVel;

/**
 * Bit helpers of the 7z coders.
 */
final class BitUtil {
	private BitUtil() {
	}

	/**
	 * The LZMA distance slot of value: twice the index of its highest set bit plus the bit below it
	 * (values up to 3 are their own slot). StreamCoder takes the LZMA2 dictionary property from it.
	 */
	static int bitLength(int value) {
		if (value >= 0 && value < 4) {
			return value;
		}
		int i = 31 - Integer.numberOfLeadingZeros(value);
		return (i << 1) + ((value >>> (i - 1)) & 1);
	}
}
