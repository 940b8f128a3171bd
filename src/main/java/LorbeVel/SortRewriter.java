package LorbeVel;

/**
 * Rewrites ORDER BY items given by position in the select list (ORDER BY 2) into the select items
 * they name, which sources take where they take no positions.
 */
class SortRewriter extends SelectRewriter {

	SortRewriter(StatementHandle query, TableInfo table) {
		super(query, table);
	}

	/** The select item an integer constant names (1 is the first), or null. */
	static Column itemAt(Expression2 expr, ColumnList<Column> items) throws Exception {
		Value v = expr == null ? null : expr.getValue();
		if (v == null || v.getType() != java.sql.Types.INTEGER)
			return null;
		int position = v.getInt(-1);
		if (position < 1 || position > items.size())
			return null;
		Column item = items.get(position - 1);
		return item instanceof WildcardMatcher2 || item instanceof StarExpression ? null : item;
	}

	@Override
	protected AbstractLoadStatement rewriteSelect(StatementHandle s) throws Exception {
		AbstractLoadStatement t = s.getQueryRef().getStatement().getSelect();
		if (!(t instanceof SelectNode) || t.getOrderBy() == null)
			return null;
		SelectNode select = (SelectNode) t.clone();
		ColumnList<OrderByItem> order = new ColumnList<OrderByItem>();
		boolean changed = false;
		for (OrderByItem item : select.getOrderBy()) {
			Column named = itemAt(item.getExpression(), select.getColumns());
			if (named != null) {
				item = new OrderByItem(named, item.getSortOrder(), item.isAscending(), item.isNullsFirst());
				changed = true;
			}
			order.add(item);
		}
		if (!changed)
			return null;
		select.setOrderItems(order);
		return select;
	}
}
