package LorbeVel;

/**
 * The code-length code of a dynamic deflate block (19 symbols, at most 7 bits).
 */
class HuffmanTree extends SymbolTable
{
	HuffmanTree(int numCodes, int maxLength)
	{
		super(numCodes, maxLength);
	}

	public void build()
	{
		buildLengths();
		buildCodes();
	}
}
