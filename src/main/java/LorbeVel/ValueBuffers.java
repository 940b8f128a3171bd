package LorbeVel;

/**
 * Class to group together several ByteBuffers.
 *
 */
public class ValueBuffers implements Cloneable {
	
	private int count;
	private ByteBuffer3 keyBuffer = new ByteBuffer3();
	private ByteBuffer3 valueBuffer= new ByteBuffer3();
	private ByteBuffer3 nameBuffer = new ByteBuffer3();
	private ByteBuffer3 typeBuffer = new ByteBuffer3();
	// To store buffers for URL, PATH, etc..
	private ByteBuffer3 urlBuffer = new ByteBuffer3();
	private ByteBuffer3 pathBuffer = new ByteBuffer3();
	private ByteBuffer3 hostBuffer= new ByteBuffer3();
	private ByteBuffer3 portBuffer= new ByteBuffer3();
	private ByteBuffer3 queryBuffer = new ByteBuffer3();
	
	/**
	 * Every buffer plus count must be cleared here, so any new buffer field needs adding.
	 */
	public void reset() {
		keyBuffer.clear();
		valueBuffer.clear();
		nameBuffer.clear();
		typeBuffer.clear();
		count = 0;
		urlBuffer.clear();
		pathBuffer.clear();
		hostBuffer.clear();
		portBuffer.clear();
		queryBuffer.clear();
	}
	// only implements the shallow clone.
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone shares the same ByteBuffer3 instances, so reset() or writes on either copy
		// affect both.
		return super.clone();
	}
}
