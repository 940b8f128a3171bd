package LorbeVel;

/**
 * A cursor over another result (inner) that it reads through; subclasses refill the inner result
 * batch by batch and say how far the cursor can move back.
 */
abstract class BaseCursor extends ResultSetBase {
	protected final ConnectionContext2 context;
	/** The result the rows are read through. */
	protected ResultSet2 inner;

	protected BaseCursor(ConnectionContext2 context, AbstractResultSet inner) {
		super(inner == null ? null : inner.settings, inner == null ? null : inner.logger);
		this.context = context;
		this.inner = inner;
	}

	/** The result the rows are read through. */
	public ResultSet2 getResultSet() {
		return this.inner;
	}

	@Override
	public boolean next() throws Exception {
		return this.inner.next();
	}

	@Override
	public boolean absolute(int row) throws Exception {
		return this.inner.absolute(row);
	}

	@Override
	public ColumnSpec[] getColumns() throws Exception {
		return this.inner.getColumns();
	}

	/** The value of the column in the current row of the inner result. */
	@Override
	public Object getValue(int column) throws Exception {
		return this.inner.getValue(column);
	}

	@Override
	public int getType() {
		return this.inner.getType();
	}

	/** The rows of the batch read now. */
	@Override
	public int getRowCount() throws Exception {
		return this.inner.getRowCount();
	}

	@Override
	public int getUpdateCount() throws Exception {
		return this.inner.getUpdateCount();
	}

	@Override
	public int getRowIndex() throws Exception {
		return getRow();
	}

	/** Closes the inner result once. */
	@Override
	public void close() throws Exception {
		if (!this.closed) {
			this.inner.close();
			super.close();
		}
	}

	/** Adds a listener told before each batch is read. */
	public abstract void addResultHandler(FetchListener handler);

	/** The position of the current row in the whole result. */
	public abstract int getRow() throws Exception;

	/** The number of rows of the batch read now. */
	public abstract int getWindowRowCount() throws Exception;

	/** How many batches are kept so the cursor can move back to them. */
	public abstract void setBufferSize(int size) throws Exception;

	public abstract int getBufferSize() throws Exception;

	/** Moves back before the first row of the whole result; false when it no longer can. */
	public abstract boolean rewind() throws Exception;

	/** Reads the next batch; false at the end. */
	public abstract boolean nextBatch() throws Exception;

	/** Whether the cursor can move back to rows of earlier batches. */
	public abstract boolean isScrollable();
}
