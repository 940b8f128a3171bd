package LorbeVel;

import java.util.Hashtable;

/**
 * Rewriter that will rewrite a where clause based on a given set of column
 * validators.
 */
public class WhereClauseFilter extends ExpressionRewriter {
	/** The validators structure to use. */
	private final Hashtable<String, ColumnList2> validators;

	/** The expression whose name selects the validators. */
	private final Expression context;

	/** Should the filter actually remove where clauses? */
	private final boolean removeInvalid;

	public WhereClauseFilter(Hashtable<String, ColumnList2> validators, Expression context, boolean removeInvalid) {
		super();
		this.validators = validators;
		this.removeInvalid = removeInvalid;
		this.context = context;
	}

	@Override
	protected Column rewriteExpression(Column column) throws Exception {
		// Only column references in the criteria clause are checked. Tables without a validator
		// entry are left alone.
		if (currentClause == ClauseType.CRITERIA && column instanceof ColumnRef) {
			// The name is normalized before lookup, so validator keys must be stored normalized.
			String tableName = StringUtils.normalizeName(context.getName());

			if (validators.containsKey(tableName)) {
				ColumnList2 cols = validators.get(tableName);
				String colName = column.getName();
				boolean isValid = false;

				ColumnSpec colSpec = cols.findColumn(colName);

				// A column is valid if it is searchable or flagged IsValidInWhere. Unknown columns
				// are invalid.
				if (colSpec != null && (colSpec.isSearchable() || StringUtils.parseBoolean(colSpec.lookup("IsValidInWhere"), false)))
					isValid = true;

				// Returning null removes the column. With removeInvalid false, invalid columns are
				// kept.
				if (!isValid && removeInvalid)
					return null;
			}
		}

		return super.rewriteExpression(column);
	}

	@Override
	protected Condition rewriteCondition(Condition condition) throws Exception {
		Condition result = condition;

		if (condition instanceof LogicalCondition) {
			final LogicalCondition e = (LogicalCondition) condition;
			Expression2 left = this.rewriteValue(e.getLeft());
			Expression2 right = this.rewriteValue(e.getRight());

			// The original object is reused when neither side changed.
			if (left == e.getLeft() && right == e.getRight())
				result = e;
			else if (left != null && right != null)
				result = new LogicalCondition(left, e.getOperator(), right);
			else if (left != null)
				result = (Condition) left;
			else if (right != null)
				result = (Condition) right;
			else
				result = null; // the whole condition goes away
		} else if (condition instanceof ComparisonPredicate) {
			final ComparisonPredicate e = (ComparisonPredicate) condition;
			Expression2 left = this.rewriteValue(e.getLeft());
			Expression2 right = this.rewriteValue(e.getRight());

			if (left == e.getLeft() && right == e.getRight()) {
				result = e;
			} else if (left != null && right != null) {
				result = new ComparisonPredicate(left, e.getOperator(), right);
			} else {
				// one of the sides became null, filter the whole expression
				result = null;
			}
		} else {
			result = super.rewriteCondition(condition);
		}

		return result;
	}
}
