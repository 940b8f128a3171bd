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
		// The copy gets buffers of its own, so resetting or writing one leaves the original as it is.
		QueryCounters copy = (QueryCounters) super.clone();
		copy.rowsBuffer = TextBuffer3.copyOf(rowsBuffer);
		copy.colsBuffer = TextBuffer3.copyOf(colsBuffer);
		copy.keysBuffer = TextBuffer3.copyOf(keysBuffer);
		copy.valuesBuffer = TextBuffer3.copyOf(valuesBuffer);
		copy.labelsBuffer = TextBuffer3.copyOf(labelsBuffer);
		copy.extraBuffer = TextBuffer3.copyOf(extraBuffer);
		return copy;
	}
}
