package LorbeVel;

public interface ResultWriter2 extends BaseCallback
{
	void writeString(int line, String text);	// a string to be added to the output
	
	void writeKey(int line, String value);	// a key to be added to the output
	
	void writeValue(int line, String value);	// a value to be added to the output
	
	/**
	 * quot takes one flag per value.
	 */
	void writeAuxLine	(String	s, boolean[] quot	);
	
	void writeInfo(String msName, String minv, String maxv, String intc, String tabId, boolean writeItems);
	
	/**
	 * Writes len bytes from buf; start is passed along with the buffer.
	 */
	void writeBytes(int line, long start, int len, byte[] buf);
}
