package LorbeVel;

/**
 * Rewrites {@code a IS [NOT] DISTINCT FROM b} into comparisons and null checks that every source
 * understands:
 * {@code (a <> b OR (a IS NULL AND b IS NOT NULL) OR (a IS NOT NULL AND b IS NULL))} and
 * {@code (a = b OR (a IS NULL AND b IS NULL))}.
 */
class DistinctFromRewriter extends ExpressionRewriter {

	/** Rewrites the statement in place; true when something was rewritten. */
	public boolean rewrite(ExprParser statement) throws Exception {
		return processStatement(statement);
	}

	@Override
	protected Condition rewriteCondition(final Condition con) throws Exception {
		if (con instanceof ComparisonPredicate && !(con instanceof ConstantPredicate)) {
			ComparisonPredicate p = (ComparisonPredicate) con;
			ComparisonOperator op = p.getOperator();
			if (op == ComparisonOperator.DISTINCT_FROM || op == ComparisonOperator.NOT_DISTINCT_FROM) {
				Expression2 a = rewriteValue(p.getLeft());
				Expression2 b = rewriteValue(p.getRight());
				if (op == ComparisonOperator.NOT_DISTINCT_FROM)
					return or(new ComparisonPredicate(a, ComparisonOperator.EQUAL, b),
							and(isNull(a, true), isNull(b, true)));
				return or(or(new ComparisonPredicate(a, ComparisonOperator.NOT_EQUAL, b),
						and(isNull(a, true), isNull(b, false))),
						and(isNull(a, false), isNull(b, true)));
			}
		}
		return super.rewriteCondition(con);
	}

	private static Condition isNull(Expression2 e, boolean isNull) {
		return new ComparisonPredicate((Expression2) e.clone(), isNull ? ComparisonOperator.IS : ComparisonOperator.IS_NOT,
				new ColumnExpression(Value.nullValue()));
	}

	private static Condition and(Condition left, Condition right) {
		return new LogicalCondition(left, BoolOp.And, right);
	}

	private static Condition or(Condition left, Condition right) {
		return new LogicalCondition(left, BoolOp.Or, right);
	}
}
