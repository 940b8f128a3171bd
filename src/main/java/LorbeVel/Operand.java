package LorbeVel;

/**
 * The value side of a constraint: a view of a record's expression as a constant, a parameter
 * reference or a column of another table, compared by the query context's record comparator.
 */
class Operand {
	private final ComparableRecord record;

	Operand(ComparableRecord record) {
		this.record = record;
	}

	/** True when the expression stands for a value (a constant or a parameter), not a column. */
	public boolean hasValue() {
		return this.record.getExpression().hasSource();
	}

	/** The parameter reference the value is read from, kept as is; null for a constant or a column. */
	public Expression2 getExpression() {
		Expression3 expression = this.record.getExpression();
		return expression.isPrimitive() ? expression.getSource() : null;
	}

	/** True when the expression holds no value, as for SQL NULL. */
	public boolean isNull() {
		return this.record.isEmpty();
	}

	/** The JDBC type of the value. */
	public int getDataType() {
		return this.record.getDataType();
	}

	/** The value as stored, before any formatting. */
	public Object getRawValue() {
		return this.record.getExpression().getRawValue();
	}

	/** Orders the operands by the given context's record comparator. */
	public int compare(Operand other, QueryContext3 context) {
		return new ComparableRecord.RecordComparator(context).compare(this.record, other.record);
	}
}
