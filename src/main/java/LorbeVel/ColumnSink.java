package LorbeVel;

/**
 * Receives column layout, names and blob data; the call order is set by the producer.
 */
public interface ColumnSink
{
	void setFlags(int recordCount, boolean[] hasOffsets);
	void setMode(int capacityHint);
	void setValues(String firstField, int fieldCount, int loopCount, String headerColumns, boolean[] flags);
	void setNames(String[] columnNames, boolean[] nullableFlags);

	void setBlob(byte[] candidates, String replaceStr, long blobFileOffset, int startPosition);


}
