package LorbeVel;

/**
 * A result whose rows are held in memory, so it can be scrolled and read at any row.
 */
public interface CacheResultSet extends ResultSet2 {
	/** The value at the given row and column; the current row moves to that row. */
	default Object getValueAt(int row, int column) throws Exception {
		if (!moveTo(row)) {
			throw new IndexOutOfBoundsException("Row " + row + " is out of the result.");
		}
		return getValue(column);
	}

	/** The current row, or -1 when it is not known. */
	default int getPosition() throws Exception {
		return -1;
	}
}
