package LorbeVel;

/**
 * The LZMA coder state machine (12 states: 0-6 after a literal, 7-11 after a match or rep).
 */
final class LzmaState
{
	static final int kNumLenToPosStates = 4;

	private LzmaState()
	{
	}

	static int init()
	{
		return 0;
	}

	static int updateChar(int index)
	{
		if (index < 4)
			return 0;
		if (index < 10)
			return index - 3;
		return index - 6;
	}

	static int updateMatch(int index)
	{
		return (index < 7 ? 7 : 10);
	}

	static int updateRep(int index)
	{
		return (index < 7 ? 8 : 11);
	}

	static int updateShortRep(int index)
	{
		return (index < 7 ? 9 : 11);
	}

	static boolean isCharState(int index)
	{
		return index < 7;
	}

	/**
	 * Length (already including the minimum of 2) to one of the four distance-slot tables.
	 */
	static int getLenToPosState(int len)
	{
		len -= 2;
		if (len < kNumLenToPosStates)
			return len;
		return kNumLenToPosStates - 1;
	}
}
