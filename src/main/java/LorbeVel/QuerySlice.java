package LorbeVel;

import java.util.Comparator;

/**
 * The column record of a range comparison on a time-span sliced column: the boundary column of
 * one side of the span, linked to the start and end slices of the span it belongs to.
 */
class QuerySlice extends ComparableRecord {
	private QuerySlice startSlice;
	private QuerySlice endSlice;

	public QuerySlice(Expression3 boundary, Comparator<ComparableRecord> comparator) {
		super(boundary, comparator);
	}

	/** The compared column; its label names the boundary column of the span. */
	public Expression3 getBoundary() {
		return getExpression();
	}

	public void setStartSlice(QuerySlice slice) {
		this.startSlice = slice;
	}

	public void setEndSlice(QuerySlice slice) {
		this.endSlice = slice;
	}
}
