package LorbeVel;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * LZMA range decoder: reads bits from a stream with adaptive probabilities (the counterpart of
 * RangeEncoder).
 */
public class RangeDecoder extends CoderState
{
	static final int kTopMask = ~((1 << 24) - 1);
	static final int kNumBitModelTotalBits = 11;
	static final int kBitModelTotal = (1 << kNumBitModelTotalBits);
	static final int kNumMoveBits = 5;

	InputStream stream;

	public final void setStream(InputStream stream)
	{
		this.stream = stream;
	}

	public final void releaseStream()
	{
		stream = null;
	}

	/**
	 * Reads the five header bytes of the range coder.
	 */
	public final void init() throws IOException
	{
		reset();
		for (int i = 0; i < 5; i++)
			code = (code << 8) | readByte();
	}

	private int readByte() throws IOException
	{
		int b = stream.read();
		if (b < 0)
			throw new EOFException("Unexpected end of LZMA stream.");
		return b;
	}

	public final int decodeDirectBits(int numTotalBits) throws IOException
	{
		int result = 0;
		for (int i = numTotalBits; i != 0; i--)
		{
			range >>>= 1;
			int t = ((code - range) >>> 31);
			code -= range & (t - 1);
			result = (result << 1) | (1 - t);
			if ((range & kTopMask) == 0)
			{
				code = (code << 8) | readByte();
				range <<= 8;
			}
		}
		return result;
	}

	public int decodeBit(short[] probs, int index) throws IOException
	{
		int prob = probs[index];
		int newBound = (range >>> kNumBitModelTotalBits) * prob;
		int bit;
		if ((code ^ 0x80000000) < (newBound ^ 0x80000000))
		{
			range = newBound;
			probs[index] = (short) (prob + ((kBitModelTotal - prob) >>> kNumMoveBits));
			bit = 0;
		}
		else
		{
			range -= newBound;
			code -= newBound;
			probs[index] = (short) (prob - (prob >>> kNumMoveBits));
			bit = 1;
		}
		if ((range & kTopMask) == 0)
		{
			code = (code << 8) | readByte();
			range <<= 8;
		}
		return bit;
	}

	public static void initBitModels(short[] probs)
	{
		Probabilities.init(probs);
	}
}
