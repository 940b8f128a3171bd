package LorbeVel;

/**
 * The values of rows held by a pager, read by row and column (ObjectValueCursor reads a cached
 * page through it).
 */
interface RowValueSource {
	/** The number of rows held. */
	int getCount();

	/** The value at the given row and column (both 0-based). */
	Object getValue(int row, int column) throws Exception;

	/** Releases the rows. */
	void close() throws Exception;
}
