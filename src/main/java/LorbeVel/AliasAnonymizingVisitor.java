package LorbeVel;

import java.util.List;

/**
 * Gives sub-query and parent table references an anonymous alias.
 */
final class AliasAnonymizingVisitor extends ExpressionVisitor
{
	public AliasAnonymizingVisitor (ExpressionVisitor visitor, List<Exception> errors)
	{
		super(visitor, errors);
	}

	/**
	 * Handles only load statements. Set operations are handled branch by branch, and each query's
	 * from-table and joined tables get anonymous aliases.
	 */
	@Override
	public void visit (AbstractDatabaseCatalog statement, DataSource variables, ProviderContext catalog) throws Exception
	{
		if (!(statement instanceof AbstractLoadStatement))
			return;

		if (statement instanceof SetOperationQuery) {
			visit(((SetOperationQuery) statement).getLeft(), variables, catalog);
			visit(((SetOperationQuery) statement).getRight(), variables, catalog);
			return;
		}

		new ErrorCollectingVisitor2(this, errors, variables, catalog).rewriteColumns(statement);
		SelectNode queryNode = (SelectNode) statement;

		if (queryNode.getFrom() == null)
			return; // Nothing to do, if there are no tables being queried

		Expression rootTable = queryNode.getFrom();
		rootTable = withAnonymousAlias(rootTable);

		// Iterate over the joined references to adjust
		// any tables which also need an anonymous alias...
		Join predicate = rootTable.getPredicate();
		while (predicate != null) {
			Expression before = predicate.getTable();
			Expression after = withAnonymousAlias(before);
			if (before != after)
				rootTable =
					ColumnFilter.replace(rootTable, predicate,
						new Join(predicate.getJoinType(), after, predicate.getCondition(), predicate.getUsing(), predicate.getHint()));
			// The walk continues from the rebuilt table, so its predicate chain must be the same
			// as the original's.
			predicate = after.getPredicate();
		}

		// Resubstitute the modified table reference
		queryNode.setFrom(rootTable);

	}

	private Expression withAnonymousAlias (Expression reference)
	{
		// Reserved aliases are kept as they are. A subquery reference is rebuilt without its
		// parent, namespace, location and step.
		if (reference.hasSubQuery() && !SysVarUtils.isReservedAlias(reference.getAlias())) {
			reference =
				Expression
					.builder(null, null, reference.getName())
					.setAlias("ANONYMOUSALIAS__" + reference.getAlias())
					.setPredicate(reference.getPredicate()).setParent((Expression) null)
					.setSubQuery(reference.getSubQuery()).setNamespace((SpecPair) null)
					.setLocation((JoinItem) null)
					.setStep((BatchEntry) null).build();
		}

		// This runs after the subquery case, so a reference with both a subquery and a parent is
		// renamed twice.
		if (reference.hasParent() && !SysVarUtils.isReservedAlias(reference.getAlias())) {
			reference =
				Expression
					.builder(null, null, reference.getName())
					.setAlias("ANONYMOUSALIAS__" + reference.getAlias())
					.setPredicate(reference.getPredicate()).setParent(reference.getParent())
					.setSubQuery((AbstractLoadStatement) null).setNamespace((SpecPair) null)
					.setLocation((JoinItem) null)
					.setStep((BatchEntry) null).build();
		}

		return reference;
	}
}

// EOF
