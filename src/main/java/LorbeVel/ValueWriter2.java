package LorbeVel;

/**
 * Receives named values of various kinds to be written out.
 */
public interface ValueWriter2 {
	/**
	 * Writes a named boolean value.
	 */
	public void writeBoolean(String name, boolean value);

	/**
	 * Writes a named array of booleans.
	 */
	public void writeBooleans(String name, boolean[] values);

	/**
	 * Writes a named string at the specified index.
	 */
	public void writeStringAt(String name, int index, String value);

	/**
	 * Writes a named array of booleans at the specified index.
	 */
	public void writeBooleansAt(String name, int index, boolean[] values);

	/**
	 * Writes a named string at the specified index.
	 */
	public void writeNamed(String name, int index, String value);

	/**
	 * Writes a single string.
	 */
	public void writeString(String value);

	/**
	 * Writes a tagged value.
	 */
	public void writeTagged(String tag, int indent, String value);

	/**
	 * Writes a tagged name-value pair.
	 */
	public void writeQualified(String tag, int indent, String name, String value);

	/**
	 * Writes binary data.
	 */
	public void writeBinary(String tag, byte[] value, String encoding,
					  String delimiter, String tag2, boolean[] options);

	/**
	 * Writes a table.
	 */
	public void writeTable(String tag, String name, String indent,
					 int[] attributes, String[] columnNames, String[] rowNums, String[] values);

	/**
	 * Writes a name-value pair.
	 */
	public void writePair(String name, String value);

	/**
	 * Writes a text value.
	 */
	public void writeText(String value);

	/**
	 * Writes a chunk of data at the specified offset.
	 */
	public void writeChunk(String ifMatch, long fileOffset, byte[] encrypted);
}
