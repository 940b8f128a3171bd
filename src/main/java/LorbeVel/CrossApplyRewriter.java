package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites a CROSS JOIN onto a sub-query that reads columns of the tables before it (a CROSS APPLY
 * of the sub-query) so the resolver runs the sub-query per row: the sub-query table gets the
 * prefix {@link #PREFIX}, by which QueryResolver2 resolves its outer columns. A sub-query table has
 * no catalog prefix of its own, so the mark stands alone.
 */
class CrossApplyRewriter extends SelectRewriter {
	static final String PREFIX = "#apply";

	CrossApplyRewriter(StatementHandle query, TableInfo table) {
		super(query, table);
	}

	/** Whether the FROM item is a sub-query this rewriter marked as cross-applied. */
	static boolean hasCrossApplyPrefix(Expression item) {
		return item != null && item.hasSubQuery() && PREFIX.equals(item.getPrefix());
	}

	@Override
	protected AbstractLoadStatement rewriteSelect(StatementHandle s) throws Exception {
		AbstractLoadStatement t = s.getQueryRef().getStatement().getSelect();
		if (!(t instanceof SelectNode) || t.getSchema() == null)
			return null;
		SelectNode select = (SelectNode) t.clone();
		Expression from = mark(select.getSchema(), new ArrayList<String>());
		if (from == select.getSchema())
			return null;
		select.setFrom(from);
		return select;
	}

	/** The FROM chain from the item on, with each applied sub-query marked; the item itself when none is. */
	private static Expression mark(Expression item, List<String> before) throws Exception {
		before.add(item.getAlias());
		Join join = item.getPredicate();
		if (join == null)
			return item;
		List<String> prior = new ArrayList<String>(before);
		Expression right = join.getTable();
		Expression next = mark(right, before);
		if (join.getType() == RowMode.CROSS && right.hasSubQuery() && !hasCrossApplyPrefix(right)
				&& readsAny(right.getSubQuery(), prior))
			next = Expression.builderFrom(next).setPrefix(PREFIX).build();
		if (next == right)
			return item;
		Join marked = new Join(join.getType(), next, join.getCondition(), join.getUsing(), join.getHint());
		return Expression.builderFrom(item).setPredicate(marked).build();
	}

	/** Whether the statement reads a column qualified by one of the aliases. */
	private static boolean readsAny(AbstractLoadStatement statement, final List<String> aliases) throws Exception {
		final boolean[] found = { false };
		new ExpressionRewriter() {
			@Override
			protected Column rewriteExpression(Column c) throws Exception {
				if (c.getTable() != null)
					for (String alias : aliases)
						found[0] |= QueryUtils.equalsIgnoreCase(alias, c.getTable().getAlias());
				return super.rewriteExpression(c);
			}
		}.visit(statement);
		return found[0];
	}
}
