package LorbeVel;

import java.util.List;

/**
 * Divides a request into batches.
 *
 */
class BatchSplitter extends SlicerBase {
	/**
	 * Read from the node by validate; it must be set before split runs, and a value of 0 or
	 * less never splits.
	 */
	private int batchSize;

	/**
	 * Creates an instance.
	 *
	 * @param context  The engine context.
	 * @param target   The target source.
	 * @param pushdown The query pushdown.
	 */
	public BatchSplitter(final StatementHandle context,
			final TableInfo target, final QueryPushdown pushdown) {
		super(context, target,pushdown);
	}

	@Override
	protected void validate(final Node node) {
		batchSize = ((SplittableNode) node).intValue();
	}

	@Override
	protected void sliceRows(final SelectNode request,
			final List<ColumnList<Column>> batches, final List<String> addresses)
			throws Exception {

		// Build batches from the columns.
		ColumnList<Column> batchColumns = request
				.getColumns();
		ColumnList<Column> batch = new ColumnList<Column>();

		// A first batch is always added, even when the request has no columns, so at least one
		// batch and address exist.
		batches.add(batch);
		addresses.add(getSliceName(0));

		for (int i = 0; i < batchColumns.size(); i++) {
			batch.add(batchColumns.get(i));

			// No new batch is opened after the last column, so there is never a trailing empty
			// batch.
			if ((i + 1) == batchColumns.size()) {
				break;
			}

			if (batch.size() == batchSize) {
				batch = new ColumnList<Column>();

				batches.add(batch);
				// The address is keyed by the index of the batch's first column. Example: 5
				// columns, size 2 gives addresses 0, 2 and 4.
				addresses.add(getSliceName(i + 1));
			}
		}
	}
}
