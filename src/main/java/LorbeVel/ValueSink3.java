package LorbeVel;

/**
 * Receiver for column text values and the overall value and column counts.
 */
public interface ValueSink3{
	public void setText(int col, String val);
	public void setCount(long numValues, int numCols);
}
