package LorbeVel;

import java.util.List;

/**
 * Rewrites subqueries in select statements: the columns, the parameters, the where condition and
 * the join conditions in the source.
 */
class SubqueryResolver extends ExpressionVisitor {

	/**
	 * 
	 * @param visitor
	 * @param errors
	 */
	public SubqueryResolver(final ExpressionVisitor visitor, final List<Exception> errors) {
		super(visitor, errors);
	}

	/**
	 * {zh-cn}
	 * @param schema
	 * @param error
	 * @param threadContext {@code ProviderContext}
	 */
	@Override
	public void visit(AbstractDatabaseCatalog schema, DataSource error, ProviderContext threadContext)
			throws Exception {

		if (!(schema instanceof AbstractLoadStatement)) {
			return;
		}
		// Set operations hold no select of their own, so both sides are visited recursively.
		if (schema instanceof SetOperationQuery) {
			this.visit(((SetOperationQuery) schema).getLeft(), error, threadContext);
			this.visit(((SetOperationQuery) schema).getRight(), error, threadContext);
			return;
		}
		final var selectNode = (SelectNode) schema;

		final var tableV2 = new ErrorCollectingVisitor2(this, this.errors,
				error, threadContext);
		tableV2.rewriteColumns(selectNode);

		// Rewrite parameter subqueries
		final var rewriter = new ExpressionRewriter();
		// One rewriter serves both parameters and where. Its result is read right after each
		// rewrite and stored whether or not anything changed.
		final var params = selectNode.getParameters();
		if (params != null) {
			rewriter.rewrite(params);
			selectNode.setParameters((Condition) rewriter.getResult());
		}
		final var where = selectNode.getWhere();
		if (where != null) {
			rewriter.rewrite(where);
			selectNode.setWhere(
					(Condition) rewriter.getResult());
		}

		final var source = selectNode.getSchema();
		if (source != null && source.getPredicate() != null) {
			final var j = this.rewriteSource(source
					.getPredicate());
			// The source is replaced only when something in its join tree changed.
			if (j != null) {
				selectNode.setSchema(TableName.builderFrom(source)
						.setPredicate(j).build());
			}
		}
	}

	/**
	 * {zh-cn}
	 * @param j may be null
	 * @return {@code Join}, or null if nothing was rewritten
	 */
	private Join rewriteSource(Join j) throws Exception {
		// Returns null when nothing changed, so callers keep the original join. A nested join in
		// the table is rewritten first.
		if (j != null) {
			var newFrom = j.getTable();
			var modifiedTable = false;

			// if the source table contains a join, rewrite it
			if (newFrom != null && newFrom.getPredicate() != null) {
				final var tmpJ = this.rewriteSource(newFrom.getPredicate());
				if (tmpJ != null) {
					modifiedTable = true;
					newFrom = TableName.builderFrom(newFrom)
							.setPredicate(tmpJ).build();
				}
			}

			// if the source join contains ON clauses, rewrite it
			var modifiedCondition = false;
			ExpressionRewriter cr = null;
			if (j.getCondition() != null) {
				cr = new ExpressionRewriter();
				modifiedCondition = cr.rewrite(j.getCondition());
			}

			// A changed condition also picks up the rewritten table, if any.
			if (modifiedCondition) {
				return new Join(j.getJoinType(), newFrom, (Condition) cr.getResult(),
						j.getUsingColumns(), j.getAlias());
			}
			if (modifiedTable) {
				return new Join(j.getJoinType(), newFrom, j.getCondition(),
						j.getUsingColumns(), j.getAlias());
			}
		}
		return null;
	}
}
