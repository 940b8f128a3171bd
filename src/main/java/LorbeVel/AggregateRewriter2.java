package LorbeVel;

/**
 * Aggregates computed over the slices of a sliced query: the source computes them per slice and
 * they are read back like columns of it.
 */
class AggregateRewriter2 {

	/**
	 * Whether the aggregates of the query can be computed per slice and combined: the query is
	 * sliced, and its select list has aggregates, each COUNT, SUM, MIN or MAX.
	 */
	static boolean canSlice(QueryPushdown pushdown) {
		if (!pushdown.isSlicingAllowed() || pushdown.getSliceMap() == null || pushdown.getSliceMap().isEmpty()
				|| !(pushdown.getQuery() instanceof SelectNode))
			return false;
		boolean any = false;
		for (Column column : ((SelectNode) pushdown.getQuery()).getColumns()) {
			if (!(column instanceof FunctionExpression) || !QueryResolver2.isAggregateFunction(column.getName()))
				continue;
			if (!java.util.Arrays.asList("COUNT", "SUM", "MIN", "MAX").contains(column.getName().toUpperCase()))
				return false;
			any = true;
		}
		return any;
	}

	/**
	 * True when the query of the context has its aggregates computed over slices: its pushdown was
	 * raised to the grouping level because its aggregates can be sliced.
	 */
	static boolean hasSlicedAggregate(QueryContext3 context) {
		QueryPushdown pushdown = context == null ? null : context.getPushdown();
		return pushdown != null && pushdown.isGroupingNeeded();
	}
}
