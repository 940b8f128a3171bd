package LorbeVel;

/**
 * Reads rows of named text values one at a time; the position starts before the first row.
 */
abstract class Cursor2 {
	/** The position of the named column; -1 when there is none. */
	public abstract int indexOf(String name);

	public abstract boolean nextEntry() throws ODataException;

	public abstract String[] getNames();

	public abstract String getValue(int index) throws ODataException;

	public abstract void close() throws ODataException;

	public boolean next() throws ODataException {
		return nextEntry();
	}

	public int findColumn(String name) {
		return indexOf(name);
	}

	public int findColumn(Column column) {
		return indexOf(column.getName());
	}

	public String getString(int index) throws ODataException {
		return getValue(index);
	}
}
