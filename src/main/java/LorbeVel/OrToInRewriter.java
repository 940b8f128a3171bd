package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The normalization rule "ReplaceOrLogicalOperatorWithInClause": OR-ed equalities (or IN lists) of
 * constant values on the same column become one IN list, e.g. a = 1 OR a = 2 OR a IN (3, 4) gives
 * a IN (1, 2, 3, 4).
 */
class OrToInRewriter extends ExpressionRewriter {
	static final String RULE = "ReplaceOrLogicalOperatorWithInClause";

	@Override
	protected Condition rewriteCondition(Condition con) throws Exception {
		Condition rewritten = super.rewriteCondition(con);
		if (!(rewritten instanceof LogicalCondition) || ((LogicalCondition) rewritten).getOperator() != BoolOp.Or) {
			return rewritten;
		}
		LogicalCondition or = (LogicalCondition) rewritten;
		List<Expression2> values = new ArrayList<Expression2>();
		ColumnRef left = collect(or.getLeft(), values);
		ColumnRef right = collect(or.getRight(), values);
		if (left == null || right == null || !left.getFullName().equalsIgnoreCase(right.getFullName())) {
			return rewritten;
		}
		return new ComparisonPredicate(left, ComparisonOperator.IN, new CompositeTask(values.toArray(new Expression2[0])));
	}

	/** The column of "column = constant" or "column IN (constants)", adding the constants; null for any other condition. */
	private static ColumnRef collect(Expression2 condition, List<Expression2> values) {
		if (!(condition instanceof ComparisonPredicate))
			return null;
		ComparisonPredicate predicate = (ComparisonPredicate) condition;
		if (!(predicate.getLeft() instanceof ColumnRef) || predicate.getQuantifier() != null)
			return null;
		Expression2 right = predicate.getRight();
		if (predicate.getOperator() == ComparisonOperator.EQUAL && right != null && right.isConstant()) {
			values.add(right);
			return (ColumnRef) predicate.getLeft();
		}
		if (predicate.getOperator() == ComparisonOperator.IN && right instanceof CompositeTask) {
			for (Expression2 value : ((CompositeTask) right).getSteps()) {
				if (!value.isConstant())
					return null;
			}
			for (Expression2 value : ((CompositeTask) right).getSteps())
				values.add(value);
			return (ColumnRef) predicate.getLeft();
		}
		return null;
	}
}
