package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows over a source result: buffered, the rows added with addRow are read back in order;
 * otherwise next and getValue read the source itself. The rows are described by the source's
 * columns (getParams), and the source's values convert with the given converter.
 */
abstract class BufferedRows extends RowSource implements ResultSet2 {
	private final ResultSet2 source;
	protected final ValueConverter context;
	private final boolean buffered;
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private int position = -1;

	BufferedRows(ResultSet2 source, ValueConverter context, boolean buffered) {
		this.source = source;
		this.context = context;
		this.buffered = buffered;
	}

	protected ResultSet2 getSource() {
		return source;
	}

	/** Adds a row to the end of the buffer. */
	protected void addRow(Object[] row) {
		rows.add(row);
	}

	public ColumnSpec[] getParams() throws Exception {
		return source == null ? new ColumnSpec[0] : source.getColumns();
	}

	public boolean isValid() throws Exception {
		return source != null && source.isReady();
	}

	@Override
	public ColumnSpec[] getColumns() throws Exception {
		return getParams();
	}

	@Override
	public boolean next() throws Exception {
		if (!buffered)
			return source != null && source.next();
		if (position + 1 >= rows.size())
			return false;
		position++;
		return true;
	}

	@Override
	public Object getValue(int column) throws Exception {
		if (!buffered)
			return source.getValue(column);
		if (position < 0 || position >= rows.size())
			throw new IllegalStateException("There is no current row.");
		return rows.get(position)[column];
	}

	@Override
	public int getRowCount() throws Exception {
		return buffered ? rows.size() : -1;
	}

	@Override
	public void close() throws Exception {
		rows.clear();
		position = -1;
	}
}
