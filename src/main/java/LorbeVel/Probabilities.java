package LorbeVel;

/**
 * Adaptive bit probabilities of the LZMA range coder (11-bit scale).
 */
final class Probabilities
{
	static final int BIT_MODEL_TOTAL = 1 << 11;

	private Probabilities()
	{
	}

	/**
	 * Sets every probability to one half.
	 */
	static void init(short[] probs)
	{
		for (int i = 0; i < probs.length; i++)
			probs[i] = (short) (BIT_MODEL_TOTAL >>> 1);
	}
}
