package LorbeVel;

import java.util.Comparator;

/**
 * A column or value expression of a filter, as a key of criteria maps and the value of
 * constraints. Records over the same table column compare as one key; bound values are ordered by
 * the context's comparator.
 */
class ComparableRecord {
	private Expression3 expression;
	private final Comparator<ComparableRecord> comparator;

	public ComparableRecord(Expression3 expression, Comparator<ComparableRecord> comparator) {
		this.expression = expression;
		this.comparator = comparator;
	}

	public Expression3 getExpression() {
		return this.expression;
	}

	/** The alias of the table the record's column belongs to; null when it has none. */
	public String getTypeName() {
		Expression table = this.expression.getTable();
		return table == null ? null : table.getAlias();
	}

	/** The JDBC type of the record's expression. */
	public int getDataType() {
		return this.expression.getDefaultType();
	}

	/** The record's expression as the value side of a constraint. */
	public Operand getOperand() {
		return new Operand(this);
	}

	/** True when the record's expression holds no value. */
	public boolean isEmpty() {
		return this.expression.isEmpty();
	}

	/** Moves the record's expression to the given ordinal of its table. */
	public void shift(int version) throws Exception {
		this.expression = this.expression.cloneWith(version, this.expression.getContext());
	}

	/** Positions the record's expression at the given row before it is compared. */
	public void applyPosition(int position, QueryContext3 context) {
		this.expression.setPosition(position);
	}

	/** The record as a lower bound: itself. */
	public ComparableRecord self() {
		return this;
	}

	/** The record over its expression in the current context, as an upper bound. */
	public ComparableRecord current() throws Exception {
		return new ComparableRecord(this.expression.withCurrentContext(), this.comparator);
	}

	/** Orders the records by the context's comparator. */
	public int compareWith(ComparableRecord other) {
		return this.comparator.compare(this, other);
	}

	/**
	 * Orders the records by the column they stand for (table alias, then column name, without
	 * regard to case), whatever value or position they hold; 0 for the same column.
	 */
	public int compareLocked(ComparableRecord other) {
		int result = QueryUtils.compareIgnoreCase(getTypeName(), other.getTypeName());
		if (result != 0)
			return result;
		return QueryUtils.compareIgnoreCase(this.expression.getColumnName(), other.expression.getColumnName());
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof ComparableRecord))
			return false;
		ComparableRecord record = (ComparableRecord) other;
		if (this.expression.isBound() || record.expression.isBound())
			return this.expression.equals(record.expression);
		return compareLocked(record) == 0;
	}

	@Override
	public int hashCode() {
		if (this.expression.isBound())
			return this.expression.hashCode();
		String table = getTypeName();
		String column = this.expression.getColumnName();
		return (table == null ? 0 : table.toLowerCase().hashCode()) * 31 + (column == null ? 0 : column.toLowerCase().hashCode());
	}

	/**
	 * The comparator of a query context: bound values by their value, other records by the column
	 * they stand for.
	 */
	static class RecordComparator implements RowComparator {
		private final QueryContext3 context;

		RecordComparator(QueryContext3 context) {
			this.context = context;
		}

		@Override
		public int compare(ComparableRecord first, ComparableRecord second) {
			if (first == second)
				return 0;
			Expression3 x = first.getExpression();
			Expression3 y = second.getExpression();
			if (x.isBound() && y.isBound())
				return x.compareValue(y.getLiteral(), this.context);
			return first.compareLocked(second);
		}
	}
}
