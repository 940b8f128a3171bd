package LorbeVel;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * A deflate Huffman code over numCodes symbols: symbol frequencies are counted into frequencies,
 * buildLengths makes code lengths of at most maxLength bits, buildCodes the canonical codes (bit
 * reversed, as deflate sends codes most significant bit first into an LSB-first stream).
 * After buildCodes, input holds the code lengths that are sent (getCodeCount of them).
 */
class SymbolTable
{
	final int[] frequencies;
	final byte[] lengths;
	final short[] codes;
	final int maxLength;
	byte[] input = new byte[0];
	private BitOutputBuffer output;

	SymbolTable(int numCodes, int maxLength)
	{
		this.frequencies = new int[numCodes];
		this.lengths = new byte[numCodes];
		this.codes = new short[numCodes];
		this.maxLength = maxLength;
	}

	/**
	 * Huffman code lengths from the frequencies, limited to maxLength bits (frequencies are halved
	 * until the limit holds). A single used symbol gets a partner so the code stays complete.
	 */
	public void buildLengths()
	{
		int n = frequencies.length;
		Arrays.fill(lengths, (byte) 0);
		int used = 0;
		int last = -1;
		for (int i = 0; i < n; i++)
			if (frequencies[i] > 0)
			{
				used++;
				last = i;
			}
		if (used == 0)
			return;
		if (used == 1)
		{
			lengths[last] = 1;
			lengths[last == 0 ? 1 : 0] = 1;
			return;
		}
		long[] weights = new long[n];
		for (int i = 0; i < n; i++)
			weights[i] = frequencies[i];
		while (!buildTree(weights))
		{
			for (int i = 0; i < n; i++)
				if (weights[i] > 0)
					weights[i] = (weights[i] + 1) >> 1;
		}
	}

	private boolean buildTree(long[] weights)
	{
		int n = weights.length;
		final long[] nodeWeight = new long[2 * n];
		int[] parent = new int[2 * n];
		PriorityQueue<Integer> queue = new PriorityQueue<>((a, b) -> nodeWeight[a] != nodeWeight[b]
				? Long.compare(nodeWeight[a], nodeWeight[b]) : Integer.compare(a, b));
		for (int i = 0; i < n; i++)
			if (weights[i] > 0)
			{
				nodeWeight[i] = weights[i];
				queue.add(i);
			}
		int next = n;
		while (queue.size() > 1)
		{
			int a = queue.poll();
			int b = queue.poll();
			nodeWeight[next] = nodeWeight[a] + nodeWeight[b];
			parent[a] = next;
			parent[b] = next;
			queue.add(next++);
		}
		int root = queue.poll();
		for (int i = 0; i < n; i++)
		{
			if (weights[i] <= 0)
				continue;
			int depth = 0;
			for (int node = i; node != root; node = parent[node])
				depth++;
			if (depth > maxLength)
				return false;
			lengths[i] = (byte) depth;
		}
		return true;
	}

	/**
	 * Canonical codes for the lengths (RFC 1951 3.2.2), stored bit reversed; then the lengths to send.
	 */
	public void buildCodes()
	{
		int[] count = new int[maxLength + 2];
		for (byte len : lengths)
			count[len]++;
		count[0] = 0;
		int[] nextCode = new int[maxLength + 2];
		int code = 0;
		for (int bits = 1; bits <= maxLength; bits++)
		{
			code = (code + count[bits - 1]) << 1;
			nextCode[bits] = code;
		}
		for (int i = 0; i < lengths.length; i++)
		{
			int len = lengths[i];
			if (len != 0)
				codes[i] = (short) (Integer.reverse(nextCode[len]++) >>> (32 - len));
		}
		input = Arrays.copyOf(lengths, getCodeCount());
		encode();
	}

	/**
	 * Prepares the sent code lengths for writing; the run-length coded tables override this.
	 */
	public void encode()
	{
	}

	/**
	 * The number of code lengths sent: up to the last symbol that has a code (at least one).
	 */
	public int getCodeCount()
	{
		int n = lengths.length;
		while (n > 1 && lengths[n - 1] == 0)
			n--;
		return n;
	}

	public void setOutput(BitOutputBuffer output)
	{
		this.output = output;
	}

	/**
	 * Directs the symbols of this code to the buffer; its code lengths are sent by the block writer
	 * in deflate's fixed order.
	 */
	public void writeHeader(BitOutputBuffer output)
	{
		setOutput(output);
	}

	public void writeSymbol(int symbol)
	{
		output.writeBits(codes[symbol] & 0xFFFF, lengths[symbol]);
	}
}
