package LorbeVel;

/**
 * A result cut to its first rows, as the LIMIT of a query asks; a negative limit keeps every row.
 */
public class LimitedResultSet implements ResultSet2 {
	protected final ResultSet2 source;
	protected final int limit;
	/** The rows read so far, which is also the 0-based index of the row after the current one. */
	protected int read;

	public LimitedResultSet(ResultSet2 source, int limit) {
		this.source = source;
		this.limit = limit;
	}

	@Override
	public ColumnSpec[] getColumns() throws Exception {
		return source.getColumns();
	}

	@Override
	public boolean next() throws Exception {
		if (limit >= 0 && read >= limit)
			return false;
		if (!source.next())
			return false;
		read++;
		return true;
	}

	@Override
	public Object getValue(int column) throws Exception {
		return source.getValue(column);
	}

	@Override
	public int getRowCount() throws Exception {
		int count = source.getRowCount();
		return (count < 0 || limit < 0) ? count : Math.min(count, limit);
	}

	@Override
	public int getUpdateCount() throws Exception {
		return source.getUpdateCount();
	}

	@Override
	public void setResultHandler(ResultHandler handler) {
		source.setResultHandler(handler);
	}

	@Override
	public void close() throws Exception {
		source.close();
	}
}
