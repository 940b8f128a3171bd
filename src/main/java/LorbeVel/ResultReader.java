package LorbeVel;

/**
 * Reads a result forward row by row, with its values as text and its columns found by name (the
 * result rows a bulk operation leaves behind, with columns such as Success and AffectedRows). A
 * reader made without rows receives the entity batch of a request that is read into it.
 */
public class ResultReader {
	private final ResultSet2 rows;
	private ColumnSpec[] columns;
	private ResultBatch result;

	/** A reader that receives the result of a request. */
	public ResultReader() {
		this(null);
	}

	/** A reader over the given rows; a null source has no rows. */
	public ResultReader(ResultSet2 rows) {
		this.rows = rows;
	}

	/**
	 * The 0-based index of the named column (names match without regard to case), or -1 when the
	 * result has no such column.
	 */
	public int findColumn(String name) throws Exception {
		if (this.columns == null) {
			this.columns = this.rows == null ? new ColumnSpec[0] : this.rows.getColumns();
		}
		for (int i = 0; i < this.columns.length; i++) {
			if (this.columns[i] != null && this.columns[i].getColumn() != null
					&& this.columns[i].getColumn().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Same as findColumn. */
	public int columnIndex(String name) throws Exception {
		return findColumn(name);
	}

	/** Moves to the next row; false when there is none. */
	public boolean next() throws Exception {
		return this.rows != null && this.rows.next();
	}

	/** The value of the column in the current row as text; null for a null value or column -1. */
	public String getString(int column) throws Exception {
		if (column < 0) {
			return null;
		}
		Object value = this.rows.getValue(column);
		return value == null ? null : value.toString();
	}

	/** Same as getString. */
	public String getValue(int column) throws Exception {
		return getString(column);
	}

	/** The entity batch read into this reader, or null when none was. */
	public ResultBatch getResult() {
		return this.result;
	}

	/** Keeps the entity batch of the request read into this reader. */
	public void setResult(ResultBatch value) {
		this.result = value;
	}
}
