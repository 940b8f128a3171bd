package LorbeVel;

/**
 * Rows read in batches and handed to the row receivers listening to it; a receiver for a
 * statement is taken from the source with acquireRow.
 */
interface BatchSource extends ResultSet2 {

	/** The number of rows read by one advance. */
	int batchSize() throws Exception;

	/** Reads the next batch and hands its rows to the listeners; false when no row was read. */
	boolean advance() throws Exception;

	/** The converter of the source's values. */
	ValueConverter getConverter();

	RowReceiver acquireRow(String sql) throws Exception;

	void addListener(RowReceiver listener);

	/** The columns of the rows, given to the receivers as their parameters. */
	ColumnSpec[] getParams() throws Exception;

	/** Whether the source can still be read. */
	boolean isValid() throws Exception;
}
