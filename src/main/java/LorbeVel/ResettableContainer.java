package LorbeVel;

/**
 * Holds a header and text buffers that can be cleared for reuse.
 */
class ResettableContainer
{
	public JweHeader header = new JweHeader();
	public TextBuffer3 firstBuffer = new TextBuffer3();
	public TextBuffer3 secondBuffer = new TextBuffer3();
	public TextBuffer3 thirdBuffer = new TextBuffer3();
	public TextBuffer3 fourthBuffer = new TextBuffer3();

	/**
	 * Each part is cleared in place, so existing references stay valid across reuse.
	 */
	public void reset()
	{
		header.reset();
		firstBuffer.clear();
		secondBuffer.clear();
		thirdBuffer.clear();
		fourthBuffer.clear();
	}
}
