package LorbeVel;

/**
 * Rewrites GROUP BY items given by position in the select list (GROUP BY 1) into the select items
 * they name, which sources take where they take no positions.
 */
class GroupRewriter extends SelectRewriter {

	GroupRewriter(StatementHandle query, TableInfo table) {
		super(query, table);
	}

	@Override
	protected AbstractLoadStatement rewriteSelect(StatementHandle s) throws Exception {
		AbstractLoadStatement t = s.getQueryRef().getStatement().getSelect();
		if (!(t instanceof SelectNode) || t.getGroupBy() == null)
			return null;
		SelectNode select = (SelectNode) t.clone();
		ColumnList<Expression2> groups = new ColumnList<Expression2>();
		boolean changed = false;
		for (Expression2 group : select.getGroupBy()) {
			Column named = SortRewriter.itemAt(group, select.getColumns());
			if (named != null) {
				group = named;
				changed = true;
			}
			groups.add(group);
		}
		if (!changed)
			return null;
		select.setGroupBy(groups, select.getGroupingOption());
		return select;
	}
}
