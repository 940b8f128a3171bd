package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The Class RangeEncoder.
 */
public class RangeEncoder {
	
    /** The out. */
    OutputStream out;
    
    /** The low. */
    long low;
	
	/** The range. */
	int range;
	
    /** The cache size. */
    int cacheSize;
	
	/** The cache. */
	int cache;

    /** The processed bytes. */
    long processedBytes;

	/**
	 * Instantiates a new range encoder.
	 */
	public RangeEncoder() {
	}

	/**
	 * Sets the stream.
	 * 
	 * @param stream the new stream
	 */
	public void setStream(OutputStream stream) {
		out = stream;
	}

	/**
	 * Release stream.
	 */
	public void releaseStream() {
		out = null;
	}

	/**
	 * Reset.
	 */
	public void reset() {
		processedBytes = 0;
		low = 0;
		// -1 as an unsigned value is the full 32-bit range.
		range = -1;
		cacheSize = 1;
		cache = 0;
	}

	/**
	 * Flush all.
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void flushAll() throws IOException {
		// Five shifts push the four bytes of low plus the cached byte to the stream.
		for (int i = 0; i < 5; i++)
			shiftLow();
	}

	/**
	 * Flush stream.
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void flushStream() throws IOException {
		out.flush();
	}

	/**
	 * Shift low.
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void shiftLow() throws IOException {
		// The bits above 32 are the carry out of low; a carry is added to the cached byte and to
		// each pending 0xFF byte.
		int LowHint = (int) (low >>> 32);
		// Below 0xFF000000 no later carry can reach the cached bytes, so they can be written out;
		// otherwise the byte stays pending and cacheSize grows.
		if (LowHint != 0 || low < 0xFF000000L) {
			processedBytes += cacheSize;
			int temp = cache;
			do {
				out.write(temp + LowHint);
				temp = 0xFF;
			} while (--cacheSize != 0);
			cache = (int) low >>> 24;
		}
		cacheSize++;
		low = (low & 0xFFFFFF) << 8;
	}

	/**
	 * Encode direct bits.
	 * 
	 * @param v the v
	 * @param numTotalBits the num total bits
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void encodeDirectBits(int v, int numTotalBits) throws IOException {
		for (int i = numTotalBits - 1; i >= 0; i--) {
			range >>>= 1;
			if (((v >>> i) & 1) == 1)
				low += range;
			// Renormalizes whenever the top byte of range becomes zero, keeping at least 24 bits
			// of precision.
			if ((range & kTopMask) == 0) {
				range <<= 8;
				shiftLow();
			}
		}
	}

	/**
	 * Gets the processed size.
	 * 
	 * @return the processed size
	 */
	public long getProcessedSize() {
		// Counts written bytes plus those still pending in the cache and in low.
		return processedBytes + cacheSize + 4;
	}

	static final int kNumTopBits = 24;
	static final int kTopMask = ~((1 << kNumTopBits) - 1);

	static final int kNumBitModelTotalBits = 11;
	static final int kBitModelTotal = (1 << kNumBitModelTotalBits);
	static final int kNumMoveBits = 5;

	/**
	 * Inits the probs.
	 * 
	 * @param p the p
	 */
	public static void initProbs(short[] p) {
		for (int i = 0; i < p.length; i++)
			p[i] = (short) (kBitModelTotal >>> 1);
	}

	/**
	 * Encode bit.
	 * 
	 * @param p the p
	 * @param index the index
	 * @param symbol the symbol
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void encodeBit(short[] p, int index, int symbol) throws IOException {
		int prob = p[index];
		int newBound = (range >>> kNumBitModelTotalBits) * prob;
		if (symbol == 0) {
			range = newBound;
			// A probability moves 1/32 of the distance toward the observed bit.
			p[index] = (short) (prob + ((kBitModelTotal - prob) >>> kNumMoveBits));
		} else {
			low += newBound & 0xFFFFFFFFL;
			range -= newBound;
			p[index] = (short) (prob - (prob >>> kNumMoveBits));
		}
		if ((range & kTopMask) == 0) {
			range <<= 8;
			shiftLow();
		}
	}

	/** The Constant PRICES. */
	private static final int[] PRICES = new int[512];

    /** The Constant kNumMoveReducingBits. */
    private static final int kNumMoveReducingBits = 2;

	static {
		// The table is indexed by probability shifted right by 2, giving 9 bits of index;
		// higher-probability buckets get lower prices.
		int kNumBits = (kNumBitModelTotalBits - kNumMoveReducingBits);
		for (int i = kNumBits - 1; i >= 0; i--) {
			int start = 1 << (kNumBits - i - 1);
			int end = 1 << (kNumBits - i);
			for (int j = start; j < end; j++)
				PRICES[j] = (i << RangeEncoder.kNumBitPriceShiftBits)
						+ (((end - j) << RangeEncoder.kNumBitPriceShiftBits) >>> (kNumBits - i - 1));
		}
	}

	/** The Constant kNumBitPriceShiftBits. */
	private static final int kNumBitPriceShiftBits = 6;

	/**
	 * Gets the price of encoding the given bit with the given probability.
	 * 
	 * @param prob the prob
	 * @param symbol the bit
	 * @return the price
	 */
	public static int getPriceMatched(int prob, int symbol) {
		// When symbol is 0 this indexes by prob; when it is 1 it indexes by 2048 - prob, the same
		// as getPrice1.
		return PRICES[(((prob - symbol) ^ (-symbol)) & (kBitModelTotal - 1)) >>> kNumMoveReducingBits];
	}

	/**
	 * Gets the price0.
	 * 
	 * @param prob the prob
	 * @return the price0
	 */
	public static int getPrice0(int prob) {
		return PRICES[prob >>> kNumMoveReducingBits];
	}

	/**
	 * Gets the price1.
	 * 
	 * @param prob the prob
	 * @return the price1
	 */
	public static int getPrice1(int prob) {
		return PRICES[(kBitModelTotal - prob) >>> kNumMoveReducingBits];
	}
}
