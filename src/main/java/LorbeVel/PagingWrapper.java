package LorbeVel;

/**
 * Limits the rows a query returns to the connection's row limit (MaxRows): a query with no LIMIT,
 * or a larger one, gets LIMIT set to the row limit. A limit of 0 or less leaves the query as it is.
 */
class PagingWrapper {
	private int limit;
	/** Whether the rows are read page by page. */
	private boolean enabled;

	void setLimit(int limit) {
		this.limit = limit;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Sets the limit on the query. */
	void wrap(ExprParser query) {
		AbstractLoadStatement select = query.getSelect();
		if (limit <= 0 || select == null)
			return;
		int current = select.getLowerValue();
		if (current < 0 || current > limit)
			select.setLimit(new ColumnExpression(ValueType.NUMBER, String.valueOf(limit)));
	}
}
