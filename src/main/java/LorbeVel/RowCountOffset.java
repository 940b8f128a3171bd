package LorbeVel;

public class RowCountOffset extends ProductAggregate {
	public RowCountOffset(AggregateBase name, ColumnSpec colSpec, QueryContext3 context) {
		super (name, colSpec, context);
	}
	
	@Override
	protected long computeOffset(ValueBase currentRowBase) {
		// The offset is zero-based, so a row count of 5 gives offset 4, which points at the last
		// row.
		return currentRowBase.getRowCount() - 1;
	}

}
