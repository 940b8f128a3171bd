package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rewrites the tables of a query so the criteria its source can take go into a request of their
 * own: a table read with such WHERE criteria becomes the sub-query (SELECT * FROM table WHERE
 * criteria) under the table's alias, and the engine evaluates the rest of the query over its rows.
 * The criteria stay in the outer WHERE too, so the result is the same. Queries with outer joins
 * are left as they are.
 */
class PushdownContext extends ClauseRewriter {
	private final List<RewriteRule> rules;

	/** Rewrites the tables of joins only. */
	PushdownContext(QueryPushdown pushdown) {
		this(pushdown, false);
	}

	/**
	 * @param singleTable whether a query on one table is rewritten too, when part of its criteria
	 *                    cannot go to the source
	 */
	PushdownContext(QueryPushdown pushdown, boolean singleTable) {
		this(pushdown, singleTable, false);
	}

	/**
	 * @param everyCriterion whether a query on one table is rewritten also when its source takes all
	 *                       its criteria (a table read by the engine's plan, which evaluates no WHERE)
	 */
	PushdownContext(QueryPushdown pushdown, boolean singleTable, boolean everyCriterion) {
		super(false, false);
		this.rules = Collections.<RewriteRule>singletonList(new CriteriaRule(pushdown, singleTable, everyCriterion));
	}

	@Override
	protected List<RewriteRule> getRules() {
		return rules;
	}

	private static void addConjuncts(Expression2 condition, List<Expression2> result) {
		if (condition instanceof LogicalCondition && ((LogicalCondition) condition).getOperator() == BoolOp.And) {
			addConjuncts(((LogicalCondition) condition).getLeft(), result);
			addConjuncts(((LogicalCondition) condition).getRight(), result);
		} else if (condition != null) {
			result.add(condition);
		}
	}

	/**
	 * Whether every column the condition reads belongs to the alias; no sub-query may be read, nor a column a function
	 * the table CROSS APPLYs supplies (the engine reads it over the applied rows).
	 */
	private static boolean readsOnly(Expression2 condition, final String alias, final boolean single, final JoinItem applied) throws Exception {
		final boolean[] only = { true };
		new ExpressionRewriter() {
			@Override
			protected Column rewriteExpression(Column c) throws Exception {
				if (c.getTable() == null ? !single || QueryRefFactory.isSupplied(c, applied) : !QueryUtils.equalsIgnoreCase(alias, c.getTable().getAlias()))
					only[0] = false;
				return super.rewriteExpression(c);
			}

			@Override
			protected Expression2 rewriteValue(Expression2 value) throws Exception {
				if (value instanceof WrappedValue) {
					only[0] = false;
					return value;
				}
				return super.rewriteValue(value);
			}
		}.rewriteValue(condition);
		return only[0];
	}

	private static class CriteriaRule extends RewriteRule {
		private final QueryPushdown pushdown;
		private final boolean singleTable;
		private final boolean everyCriterion;

		CriteriaRule(QueryPushdown pushdown, boolean singleTable, boolean everyCriterion) {
			this.pushdown = pushdown;
			this.singleTable = singleTable;
			this.everyCriterion = everyCriterion;
		}

		@Override
		protected boolean matches(int clause, String prefix, String suffix, String name, String columnName) {
			return false;
		}

		@Override
		protected Expression2 rewrite(Expression2 e) {
			return e;
		}

		/** The criteria of the query on the table that the source can take; the source's unhandled ones are left out. */
		@Override
		public TableName apply(TableName table, boolean recursive) throws Exception {
			Node query = pushdown.getQuery();
			if (!pushdown.canPushWhere() || pushdown.isEmpty() || query.getParameters() == null || table.hasSubQuery())
				return table;
			boolean single = query.getSchema() != null && !query.getSchema().hasPredicate();
			if (single && !singleTable)
				return table;
			// With an outer join, criteria on the side that may be null-extended (b.x IS NULL)
			// would keep rows the query drops, so only inner joins are rewritten.
			for (Expression item = query.getSchema(); item != null && item.hasPredicate(); item = item.getPredicate().getTable()) {
				RowMode type = item.getPredicate().getType();
				if (type != RowMode.INNER && type != RowMode.CROSS && type != RowMode.COMMA && type != RowMode.NONE)
					return table;
			}
			List<Expression2> conjuncts = new ArrayList<Expression2>();
			addConjuncts(query.getParameters(), conjuncts);
			List<Object> unhandled = pushdown.getClauses(ClauseType.Where);
			Condition pushed = null;
			int count = 0;
			for (Expression2 conjunct : conjuncts) {
				boolean handled = true;
				for (int i = 0; unhandled != null && i < unhandled.size() && handled; i++)
					handled = QueryPushdown.nestingLevelOf(conjunct, unhandled.get(i)) == QueryPushdown.NestingLevel.NotNested;
				if (!handled || !(conjunct instanceof Condition) || !readsOnly(conjunct, table.getAlias(), single, table.getLocation()))
					continue;
				pushed = pushed == null ? (Condition) conjunct : new LogicalCondition(pushed, BoolOp.And, conjunct);
				count++;
			}
			if (pushed == null || (single && count == conjuncts.size() && !everyCriterion))
				return table;
			ColumnList<Column> all = new ColumnList<Column>();
			all.add(new WildcardMatcher2());
			Expression source = Expression.builderFrom((Expression) table).setPredicate(null).build();
			SelectNode request = new SelectNode(all, (Condition) pushed.clone(), null, null, null, false, source, null,
					false, null, null, false, query.getContext());
			Expression sub = TableName.subQueryBuilder(request).setAlias(table.getAlias()).build();
			return Expression.builderFrom(sub).setPredicate(table.getPredicate()).build();
		}
	}
}
