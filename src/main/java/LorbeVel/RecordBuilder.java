package LorbeVel;

/**
 * Builds a copy of a column item qualified with another table and/or given another alias, as
 * rewriters do when they move a column reference into or out of a nested query.
 */
final class RecordBuilder {
	private Column expression;
	private TableName context;
	private String alias;
	private boolean aliasSet;

	/** The column to copy. */
	RecordBuilder setExpression(Column expression) {
		this.expression = expression;
		return this;
	}

	/** The table the copy is qualified with; the column's own table when not set. */
	RecordBuilder setContext(TableName context) {
		this.context = context;
		return this;
	}

	/** The alias of the copy (null for none); the column's own alias when not set. */
	RecordBuilder setAlias(String alias) {
		this.alias = alias;
		this.aliasSet = true;
		return this;
	}

	Column build() {
		Column copy = (Column) this.expression.clone();
		if (this.context != null)
			copy.setTable(this.context);
		if (this.aliasSet)
			copy.setAlias(this.alias);
		return copy;
	}
}
