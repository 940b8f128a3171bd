package LorbeVel;

import java.util.List;

/**
 * A <code>ResultSet2</code> which is backed by a <code>List</code> of
 * <code>Parameters</code> rows.  It does not support batch fetching
 * (<code>nextBatch</code>).
 * <p>
 * The object takes an array of <code>ColumnSpec</code>s.  If the array is not of type
 * <code>ConnectionInfo</code> then it will be converted. If it is a <code>ConnectionInfo</code>
 * array, then no conversion is done and the same items are used.
 */
public final class ListResult implements ResultSet2 {

	/** The converter. */
	private final ConverterRegistry converter;
	
	/** The rows. */
	private final List<Parameters> rows;
    
    /** The clear on reset. */
    private final boolean clearOnReset;
	
	/** The columns. */
    private final ColumnSpec[] columns;
	
	/** The index. */
    private int index;
	
	/** The current. */
	private Parameters current;
	
	/**
	 * Constructs a new <code>ListResult</code>.
	 * 
	 * @param columns
	 *            the columns (<code>ColumnSpec[]</code>)
	 * @param rows
	 *            the list of rows
	 */	
	public ListResult(ColumnSpec[] columns, List<Parameters> rows, ConverterRegistry converter) {
		this(columns, rows, converter, true);
	}
	
	/**
	 * Constructs a new <code>ListResult</code>.
	 * 
	 * @param columns
	 *            the columns (<code>ColumnSpec[]</code>)
	 * @param rows
	 *            the list of rows
 	 * @param clear
 	 * 			  True if the rows should be cleared on reset, otherwise false.
	 */
	public ListResult(ColumnSpec[] columns, List<Parameters> rows, ConverterRegistry converter, boolean clear) {
		// A null or empty array gives no columns; a ConnectionInfo array is used as is, without
		// copying.
		if (columns == null || columns.length == 0)
    		this.columns = new ColumnSpec[0];
    	else if (columns[0] instanceof ColumnSpec) 
    		this.columns = columns;
    	else
    		this.columns = PairListUtil.toConnectionInfoArray(columns);
		clearOnReset = clear;
		this.rows = rows;
		this.converter = converter;
		index = -1;
		current = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean rewind() throws Exception {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean next() throws Exception {
		if (rows == null)
			return false;
		// index stays at -1 until the first next, so getValue returns null before any row has been
		// read.
		if (index + 1 >= rows.size())
			return false;
		current = rows.get(++index);
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean nextBatch(int rowCount) throws Exception {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void reset() throws Exception {
		current = null;
		index = -1;
		// Clearing on reset empties the list the caller passed in, not a copy.
		if (rows != null) {
			if (clearOnReset)
				rows.clear();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ColumnSpec[] getColumns() throws Exception {
		return columns;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue(int column) throws Exception {
		return getValue(column, columns[column].getType());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue(int column, int ctype) throws Exception {
		if (current == null)
			return null;
		ColumnSpec scp = columns[column];
		// Values are looked up by column name, and a missing name gives a null value that is
		// passed to the converter.
		String value = current.get(scp.getName());		
		return converter.convert((Object) value, ctype, 255);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnCount() {
		return columns.length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRowCount() throws Exception {
		if (rows == null) {
			return 0;
		} else {
			return rows.size();
		}	
	}

	@Override
	public void setHandler(ResultHandler handler) {
	}
}
