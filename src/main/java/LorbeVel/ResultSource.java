package LorbeVel;

/**
 * A source of result rows that the engine reads with a cursor: the rows' values (as read, or
 * converted to a JDBC type), the cursor's row, how many rows it caches, and who is told when its
 * reader flushes.
 */
public interface ResultSource {
	/** The value of the column in the current row, in the column's own type. */
	Object getDataValue(int column) throws Exception;

	/** The value of the column in the current row converted to the JDBC type (-99 keeps it as read). */
	Object getConvertedValue(int column, int targetType) throws Exception;

	int getCursorRow();

	/** The number of rows kept for reading again, or -1 when the rows are not cached. */
	int getCacheSize() throws Exception;

	void setReaderFlushListener(ResultHandler readerFlushListener);

	void closeResultSet() throws Exception;
}
