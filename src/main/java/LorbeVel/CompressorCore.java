package LorbeVel;

/**
 * Deflate compressor: finds LZ77 matches over a sliding window with hash chains and writes them
 * as dynamic Huffman blocks through DeflateEncoder2. The compressed bytes go to the hook as they
 * are produced (or stay in the bit buffer when there is no hook).
 */
final class CompressorCore
{
	private static final int MIN_MATCH = 3;
	private static final int MAX_MATCH = 258;
	private static final int LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;
	private static final int HASH_SIZE = 1 << 15;
	private static final int MAX_CHAIN = 128;

	private final int windowSize;
	private final byte[] window;
	private final int[] head = new int[HASH_SIZE];
	private final int[] prev;
	private final DeflateEncoder2 blocks = new DeflateEncoder2();
	private final BitOutputBuffer bits;
	private final ArchiveCompressor hook;
	private final byte[] out;
	private int strStart = 0;
	private int lookahead = 0;
	private boolean finished = false;

	/**
	 * @param output the bit buffer to write into, or null for a new one
	 * @param windowBits log2 of the window (9 to 15)
	 * @param hook receives the compressed bytes; may be null
	 * @param bufferSize the size of the pieces handed to the hook
	 */
	CompressorCore(BitOutputBuffer output, int windowBits, ArchiveCompressor hook, int bufferSize)
	{
		this.windowSize = 1 << Math.max(9, Math.min(15, windowBits));
		this.window = new byte[2 * windowSize];
		this.prev = new int[windowSize];
		this.bits = (output != null) ? output : new BitOutputBuffer();
		this.hook = hook;
		this.out = new byte[Math.max(bufferSize, 512)];
	}

	void write(int b)
	{
		if (finished)
			throw new SshException(104, "The compressed stream is already finished.");
		if (strStart + lookahead == window.length)
			slide();
		window[strStart + lookahead++] = (byte) b;
		if (lookahead >= LOOKAHEAD)
			compress(false);
	}

	/**
	 * Compresses the rest and writes the last block.
	 */
	void finish()
	{
		if (finished)
			return;
		compress(true);
		blocks.writeBlock(bits, true);
		blocks.reset();
		bits.flushBits();
		drain();
		finished = true;
	}

	private void slide()
	{
		System.arraycopy(window, windowSize, window, 0, windowSize);
		strStart -= windowSize;
		for (int i = 0; i < head.length; i++)
			head[i] = Math.max(head[i] - windowSize, 0);
		for (int i = 0; i < prev.length; i++)
			prev[i] = Math.max(prev[i] - windowSize, 0);
	}

	private int hash(int pos)
	{
		return (((window[pos] & 0xFF) << 10) ^ ((window[pos + 1] & 0xFF) << 5) ^ (window[pos + 2] & 0xFF)) & (HASH_SIZE - 1);
	}

	/**
	 * Links pos into its hash chain (positions are stored plus one; 0 means none) and returns the
	 * previous position with the same hash, or -1.
	 */
	private int insert(int pos)
	{
		int h = hash(pos);
		int candidate = head[h] - 1;
		prev[pos & (windowSize - 1)] = head[h];
		head[h] = pos + 1;
		return candidate;
	}

	private void compress(boolean flush)
	{
		while (lookahead >= (flush ? 1 : LOOKAHEAD))
		{
			int bestLen = 0;
			int bestDist = 0;
			if (lookahead >= MIN_MATCH)
			{
				int candidate = insert(strStart);
				int minPos = Math.max(0, strStart - (windowSize - LOOKAHEAD));
				int maxLen = Math.min(MAX_MATCH, lookahead);
				for (int chain = MAX_CHAIN; chain > 0 && candidate >= minPos && candidate < strStart; chain--)
				{
					int len = 0;
					while (len < maxLen && window[candidate + len] == window[strStart + len])
						len++;
					if (len > bestLen)
					{
						bestLen = len;
						bestDist = strStart - candidate;
						if (len >= maxLen)
							break;
					}
					int next = prev[candidate & (windowSize - 1)] - 1;
					if (next >= candidate)
						break;
					candidate = next;
				}
			}
			if (bestLen >= MIN_MATCH)
			{
				if (blocks.addMatch(bestLen, bestDist))
					writeBlock();
				int end = strStart + lookahead;
				for (int i = 1; i < bestLen; i++)
					if (strStart + i + 2 < end)
						insert(strStart + i);
				strStart += bestLen;
				lookahead -= bestLen;
			}
			else
			{
				if (blocks.addLiteral(window[strStart] & 0xFF))
					writeBlock();
				strStart++;
				lookahead--;
			}
		}
	}

	private void writeBlock()
	{
		blocks.writeBlock(bits, false);
		blocks.reset();
		drain();
	}

	private void drain()
	{
		if (hook == null)
			return;
		int n;
		while ((n = bits.readInto(out, 0, out.length)) > 0)
			hook.onData(out, 0, n);
	}
}
