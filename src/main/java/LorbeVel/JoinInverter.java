package LorbeVel;

/**
 * Swaps the two sides of the join of a query on two tables, for a re-execution that reads the
 * other table first: A LEFT JOIN B ON c becomes B RIGHT JOIN A ON c (and RIGHT becomes LEFT; other
 * join types keep their type). Queries on one table or on more than two are left as they are.
 */
class JoinInverter extends ExpressionRewriter {
	private final SelectNode tree;
	private final QueryModificationException cause;
	private final ProcessListener tracer;

	/**
	 * @param tree the query whose join is inverted
	 * @param cause the modification request that asks for the inversion
	 * @param tracer the trace the inversion is logged to
	 */
	JoinInverter(SelectNode tree, QueryModificationException cause, ProcessListener tracer) {
		this.tree = tree;
		this.cause = cause;
		this.tracer = tracer;
	}

	@Override
	public boolean processStatement(Sql sql) throws Exception {
		Expression left = tree == null ? null : tree.getSchema();
		Join join = left == null ? null : left.getPredicate();
		if (join == null || join.getTable().hasPredicate())
			return false;
		RowMode type = join.getType() == RowMode.LEFT ? RowMode.RIGHT
				: join.getType() == RowMode.RIGHT ? RowMode.LEFT : join.getType();
		Expression first = Expression.builderFrom(left).setPredicate(null).build();
		Join inverted = new Join(type, first, join.getCondition(), join.getUsing(), join.getHint());
		tree.setFrom(Expression.builderFrom(join.getTable()).setPredicate(inverted).build());
		tracer.log(QueryLogMessage.unflagged(cause + ": " + join.getTable().getAlias() + " is read first."), TraceLevel.COMMENTS);
		return true;
	}
}
