package LorbeVel;

/**
 * Finds where the compressed body starts in data that arrives in pieces: parse takes the header
 * bytes of a piece and returns the offset of the first body byte. This base is for data without a
 * header, so it is complete at once.
 */
class HeaderParser
{
	private boolean complete = false;

	public boolean isComplete()
	{
		if (!complete)
			complete = (headerLength() == 0);
		return complete;
	}

	/**
	 * Takes header bytes from data[offset, offset + length); returns the offset just past the last
	 * header byte taken.
	 */
	public int parse(byte[] data, int offset, int length)
	{
		int i = offset;
		while (!isComplete() && i < offset + length)
			complete = accept(data[i++] & 0xFF);
		return i;
	}

	/**
	 * 0 when the format has no header.
	 */
	protected int headerLength()
	{
		return 0;
	}

	/**
	 * Takes one header byte; true once the header is complete.
	 */
	protected boolean accept(int b)
	{
		return true;
	}
}
