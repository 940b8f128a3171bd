package LorbeVel;

/**
 * Aggregates computed over the slices of a sliced query: the source computes them per slice and
 * they are read back like columns of it.
 */
class AggregateRewriter2 {

	/**
	 * True when the query of the context has its aggregates computed over slices: its pushdown was
	 * raised to the grouping level because its aggregates can be sliced.
	 */
	static boolean hasSlicedAggregate(QueryContext3 context) {
		QueryPushdown pushdown = context == null ? null : context.getPushdown();
		return pushdown != null && pushdown.isGroupingNeeded();
	}
}
