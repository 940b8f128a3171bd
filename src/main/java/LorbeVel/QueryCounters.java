package LorbeVel;

/**
 * Holds six text buffers and two offsets; reset returns them to empty with both offsets at -1.
 */
public class QueryCounters implements Cloneable
{
	private TextBuffer3 rowsBuffer = new TextBuffer3();
	private TextBuffer3 colsBuffer = new TextBuffer3();
	private TextBuffer3 keysBuffer = new TextBuffer3();
	private TextBuffer3 valuesBuffer = new TextBuffer3();
	private TextBuffer3 labelsBuffer = new TextBuffer3();
	private TextBuffer3 extraBuffer = new TextBuffer3();
	private long startOffset;
	private long endOffset;
	
	public QueryCounters()
	{
		reset();
	}

	public void reset()
	{
		startOffset = -1;
		endOffset = -1;
		rowsBuffer.clear();
		colsBuffer.clear();
		keysBuffer.clear();
		valuesBuffer.clear();
		labelsBuffer.clear();
		extraBuffer.clear();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Shallow clone: the copy shares the same buffer objects with the original.
		return super.clone();
	}
}
