package LorbeVel;

/**
 * A link in a 7z folder's coder graph: output stream outStream of coder outIndex feeds input stream
 * inStream of coder inIndex.
 */
class BindPair
{
	final int inIndex;
	final int inStream;
	final int outIndex;
	final int outStream;

	BindPair(int inIndex, int inStream, int outIndex, int outStream)
	{
		this.inIndex = inIndex;
		this.inStream = inStream;
		this.outIndex = outIndex;
		this.outStream = outStream;
	}
}
