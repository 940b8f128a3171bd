package LorbeVel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class WhereClause extends Container implements QueryNode {
	private static final Pattern SPECIAL_CHARS = Pattern.compile("[\\{\\}\\(\\)\\[\\]\\.\\+\\*\\?\\^\\$\\|]");
	private final ComparisonOperator operator;
	private final Evaluator evaluator;
	private final Join join;
	private final boolean distinctFlag;
	private boolean needsValues = false;

	/**
	 * Creates the clause for a comparison predicate under the given parent and
	 * picks the evaluator for the predicate's operator. Operators that compare
	 * concrete values set the needs-values flag. For LIKE the escape string is
	 * taken from the predicate, defaulting to a backslash.
	 */
	public WhereClause(ComparisonPredicate predicate, QueryNode parent, Join join, boolean distinct) {
		super(predicate.getName(), parent, predicate);
		operator = predicate.getOperator();
		this.join = join;
		distinctFlag = distinct;
		// Subquery predicates take precedence over the operator switch: IN, DISTINCT FROM and NOT
		// DISTINCT FROM with a wrapped right value all use DistinctOrNotOp instead of their scalar
		// evaluators.
		if (isSubqueryPredicate()) {
			evaluator = new DistinctOrNotOp(getOperator());
		} else {
			ComparisonOperator op = operator;
			if (op.equals(ComparisonOperator.EQUAL)) {
				evaluator = new EqualOp();
				needsValues = true;
			} else if (op.equals(ComparisonOperator.CONTAINS)) {
				evaluator = new ContainsOp();
				needsValues = true;
			} else if (op.equals(ComparisonOperator.BIGGER)) {
				evaluator = new BiggerOp();
				needsValues = true;
			} else if (op.equals(ComparisonOperator.BIGGER_EQUAL)) {
				evaluator = new BiggerEqualOp();
				needsValues = true;
			} else if (op.equals(ComparisonOperator.SMALLER)) {
				evaluator = new SmallerOp();
				needsValues = true;
			} else if (op.equals(ComparisonOperator.SMALLER_EQUAL)) {
				evaluator = new SmallerEqualOp();
				needsValues = true;
			} else if (op.equals(ComparisonOperator.NOT_EQUAL)) {
				evaluator = new NotEqualOp();
				needsValues = true;
			} else if (op.equals(ComparisonOperator.IS)) {
				evaluator = new IsOp();
			} else if (op.equals(ComparisonOperator.IS_NOT)) {
				evaluator = new IsNotOp();
			} else if (op.equals(ComparisonOperator.LIKE)) {
				// Defaults to a backslash; a null escape value also keeps the backslash.
				String escape = "\\";
				if (predicate.getEscape() != null) {
					Value escapeValue = predicate.getEscape().getValue();
					if (escapeValue != null) {
						escape = escapeValue.getString("\\");
					}
				}
				evaluator = new LikeOp(escape);
				needsValues = true;
			} else if (op.equals(ComparisonOperator.IN)) {
				evaluator = new InOp(false);
				needsValues = true;
			} else if (op.equals(ComparisonOperator.NOT_IN)) {
				evaluator = new NotInOp();
				needsValues = true;
			} else if (op.equals(ComparisonOperator.FALSE)) {
				evaluator = new FalseOp();
				needsValues = true;
			} else if (op.equals(ComparisonOperator.DISTINCT_FROM)) {
				evaluator = new DistinctFromOp();
				needsValues = true;
			} else if (op.equals(ComparisonOperator.NOT_DISTINCT_FROM)) {
				evaluator = new NotDistinctFromOp();
				needsValues = true;
			} else {
				evaluator = new DefaultOp();
			}
		}
	}

	/**
	 * Indicates whether the operator of this clause compares concrete values,
	 * as set during construction.
	 */
	public boolean needsValues() {
		return needsValues;
	}

	@Override
	public Join getJoin() {
		return join;
	}

	/**
	 * Returns the operator taken from the underlying comparison predicate.
	 */
	public ComparisonOperator getOperator() {
		return operator;
	}

	/**
	 * True when the right side of the predicate is a wrapped value and the
	 * operator is IN, NOT DISTINCT FROM or DISTINCT FROM.
	 */
	public boolean isSubqueryPredicate() {
		if (getCondition() instanceof ComparisonPredicate
				&& ((ComparisonPredicate) getCondition()).getRight() instanceof WrappedValue) {
			return operator.equals(ComparisonOperator.IN) || operator.equals(ComparisonOperator.NOT_DISTINCT_FROM)
					|| operator.equals(ComparisonOperator.DISTINCT_FROM);
		}
		return false;
	}

	/**
	 * The id of the compared column: the column name of the left operand, else the clause's name.
	 */
	public String getColumnId() {
		String id = getLeftOperand() instanceof Expression3 ? ((Expression3) getLeftOperand()).getColumnName() : null;
		return id != null ? id : getName() != null ? getName() : "";
	}

	/**
	 * Checks whether the operator is IN.
	 */
	public boolean isInOperator() {
		return operator == ComparisonOperator.IN;
	}

	/**
	 * Whether this clause's predicate is among the given clauses (those already pushed to the
	 * source).
	 */
	public boolean references(List<Object> clauses) {
		return clauses != null && clauses.contains(getCondition());
	}

	/**
	 * True when the operands can change sides without changing the result: =, <>, IS [NOT]
	 * DISTINCT FROM.
	 */
	public boolean isCommutative() {
		return operator == ComparisonOperator.EQUAL || operator == ComparisonOperator.NOT_EQUAL
				|| operator == ComparisonOperator.DISTINCT_FROM || operator == ComparisonOperator.NOT_DISTINCT_FROM;
	}

	/**
	 * Checks whether the operator is IS.
	 */
	public boolean isIsOperator() {
		return operator == ComparisonOperator.IS;
	}

	@Override
	public void bind(QueryContext3 context) throws Exception {
		super.bind(context);
		evaluator.init(context, getLeftOperand(), getRightOperand());
		// Despite its name, the flag marks a clause whose result is forced to TRUE: an operand is
		// dynamic and the clause is neither grouped nor distinct.
		boolean constant = (getLeftOperand().isCorrelated() || getRightOperand().isCorrelated()) && !isGrouped() && !isDistinct();
		if (constant) {
			setResult(TriState.TRUE);
		}
	}

	/**
	 * Always returns true for this clause.
	 */
	@Override
	public boolean isRoot() {
		return true;
	}

	@Override
	public void finish() throws Exception {
		for (Clause child : getChildren()) {
			child.finish();
		}
		super.finish();
	}

	@Override
	public boolean isDistinct() {
		return super.isDistinct() || distinctFlag;
	}

	@Override
	public boolean isGrouped() {
		return join != null || super.isGrouped();
	}

	@Override
	public String getAlias() {
		return join == null ? null : join.getSource() == null ? null : join.getSource().getName();
	}

	/**
	 * Builds the expression set for this clause. Subquery and IN predicates
	 * are first handed to a matching predicate evaluator; otherwise scalar
	 * subqueries and mapped columns are substituted into the condition before
	 * the truth value and criteria are resolved.
	 */
	ExpressionSet buildSet(boolean apply, Expression expression, EvaluationScope columnMap, Set<ScalarSubquery> subqueries,
			QueryContext3 context, boolean flag, HashSet<Expression> set) throws Exception {
		// For IS, a value-comparing evaluation is only applied when the expression is in the given
		// set; a null set leaves apply as it is.
		if (apply && isIsOperator() && set != null && !set.contains(expression)) {
			apply = false;
		}
		// Not applying means the clause counts as TRUE unless a later step sets apply again.
		Boolean cachedResult = apply ? null : Boolean.TRUE;
		Clause left = getLeftOperand();
		Clause right = getRightOperand();
		Expression3[] args = null;
		List<Expression3[]> argsList = null;
		if (isSubqueryPredicate()) {
			AbstractPredicateEvaluator predicateEvaluator = null;
			if (right instanceof InListFilter && left instanceof Expression3) {
				predicateEvaluator = new InListEvaluator(this, expression, columnMap, context, flag, apply);
			} else if (right instanceof InClauseFilter && left instanceof InSubqueryCriteria) {
				predicateEvaluator = new FilteredRowQuery(this, expression, columnMap, context, flag, apply);
			}
			if (predicateEvaluator != null) {
				ExpressionSet result = predicateEvaluator.evaluateNodes(left, right);
				if (result != null) {
					return result;
				}
				// A null result means the evaluator did not finish the set itself; its match
				// state, cached result and argument rows then carry on into the general path
				// below.
				apply = predicateEvaluator.isMatched();
				cachedResult = predicateEvaluator.getCachedResult();
				args = predicateEvaluator.getArgs();
				argsList = predicateEvaluator.getArgsList();
			}
		} else if (isInOperator()) {
			AbstractPredicateEvaluator predicateEvaluator = null;
			if (left instanceof Expression3 && right instanceof InSubqueryCriteria) {
				predicateEvaluator = new ScalarInEvaluator(this, expression, columnMap, context, flag, apply);
			} else if (left instanceof InSubqueryCriteria && right instanceof InSubqueryCriteria) {
				predicateEvaluator = new JoinPairRule(this, expression, columnMap, context, flag, apply);
			}
			if (predicateEvaluator != null) {
				ExpressionSet result = predicateEvaluator.evaluateNodes(left, right);
				if (result != null) {
					return result;
				}
				apply = predicateEvaluator.isMatched();
				cachedResult = predicateEvaluator.getCachedResult();
				args = predicateEvaluator.getArgs();
				argsList = predicateEvaluator.getArgsList();
			}
		}
		ComparisonPredicate cond = (ComparisonPredicate) getCondition();
		boolean replacedRight = false;
		// Substitution is tried only for value-comparing operators that were not already applied.
		// Any change to the condition, including null from a subquery that evaluates to null,
		// switches apply on.
		if (!apply && needsValues()) {
			cond = replaceColumns(rewriteSubqueries(cond, subqueries), columnMap);
			if (cond != getCondition()) {
				apply = true;
				replacedRight = cond != null && cond.getOperator() != null
						&& cond.getOperator() == ComparisonOperator.IN;
				// A condition rewritten to null is FALSE, because a scalar subquery returned null.
				cachedResult = cond == null ? Boolean.FALSE : null;
			}
		}
		Boolean truth = resolveTruth(cachedResult, expression, context);
		// Criteria are skipped when the clause is already known to be TRUE.
		CriteriaMap criteria = truth != null && truth.equals(Boolean.TRUE) ? null
				: buildCriteria(expression, columnMap, context, args, argsList);
		return new ExpressionSet(apply, Database.createDefault().buildConditionSql(cond), truth, criteria, replacedRight,
				context);
	}


	/**
	 * Returns the given truth value when it is set. Otherwise, when both
	 * operands are bound and neither is a subquery node, the clause is
	 * evaluated and the result tells whether it is TRUE. When only one operand
	 * is a bound column expression restricted by the slicing of the expression,
	 * a ">=" comparison with start slices or a "<=" comparison with end slices
	 * is treated as TRUE and the clause result is set accordingly.
	 */
	private Boolean resolveTruth(Boolean truth, Expression expression, QueryContext3 context) {
		if (truth != null) {
			return truth;
		}
		Clause left = getLeftOperand();
		Clause right = getRightOperand();
		Clause boundOperand = null;
		if (right.isBound() && left.isBound() && !(right instanceof SubQueryNode)
				&& !(left instanceof SubQueryNode)) {
			try {
				// Any evaluation failure leaves the truth unknown (null) instead of propagating.
				truth = evaluate(null) == TriState.TRUE;
			} catch (Exception ex) {
				truth = null;
			}
			boundOperand = null;
		} else if (right.isBound() && (right instanceof Expression3)) {
			boundOperand = right;
		} else if (left.isBound() && (left instanceof Expression3)) {
			boundOperand = left;
		}
		if (boundOperand != null) {
			TimeSpanSlicingMode slicing = context.getPushdown().getMapping(expression);
			if (slicing != null && slicing.hasRestriction(((Expression3) boundOperand).getExpression())) {
				// Only >= with start slices and <= with end slices are forced to TRUE; strict >
				// and < are never treated this way.
				if ((getOperator() == ComparisonOperator.BIGGER_EQUAL && slicing.hasStartSlices())
						|| (getOperator() == ComparisonOperator.SMALLER_EQUAL && slicing.hasEndSlices())) {
					truth = Boolean.TRUE;
					setResult(TriState.TRUE);
				}
			}
		}
		return truth;
	}

	/**
	 * Replaces operands that are scalar subqueries contained in the given set
	 * by their evaluated values. Returns null if such a subquery evaluates to
	 * null, the original predicate if no operand was replaced, and otherwise a
	 * new predicate built from the resolved operands and the operator.
	 */
	private ComparisonPredicate rewriteSubqueries(ComparisonPredicate cond, Set<ScalarSubquery> subqueries)
			throws Exception {
		Expression2 left = cond.getLeft();
		Expression2 right = cond.getRight();
		ComparisonOperator op = cond.getOperator();
		Clause leftNode = getLeftOperand();
		if (leftNode instanceof ScalarSubquery && subqueries.contains((ScalarSubquery) leftNode)) {
			Row op1 = leftNode.evaluate(null);
			if (op1.isNull()) {
				return null;
			}
			left = new ColumnExpression(new Value(op1.getTypeCode(), op1.getValue(), null));
			// Setting cond to null marks that an operand was replaced, so a new predicate is built
			// at the end.
			cond = null;
		}
		Clause rightNode = getRightOperand();
		if (rightNode instanceof ScalarSubquery && subqueries.contains((ScalarSubquery) rightNode)) {
			Row op2 = rightNode.evaluate(null);
			if (op2.isNull()) {
				return null;
			}
			right = new ColumnExpression(new Value(op2.getTypeCode(), op2.getValue(), null));
			cond = null;
		}
		return cond != null ? cond : new ComparisonPredicate(left, op, right);
	}

	/**
	 * Replaces the operands of a comparison predicate by the mapped column
	 * references. If either side can't be resolved, or no mapping is given,
	 * the original predicate is returned unchanged.
	 */
	private ComparisonPredicate replaceColumns(ComparisonPredicate cond, EvaluationScope columnMap) {
		if (cond == null) {
			return null;
		}
		if (columnMap == null || columnMap.size() == 0) {
			return cond;
		}
		Expression2 left = mapOperand(getLeftOperand(), cond.getLeft(), columnMap);
		// Both sides must resolve; if either fails, the whole predicate is left unchanged.
		if (left == null) {
			return cond;
		}
		Expression2 right = mapOperand(getRightOperand(), cond.getRight(), columnMap);
		if (right == null) {
			return cond;
		}
		return new ComparisonPredicate(left, cond.getOperator(), right);
	}

	/**
	 * Resolves one operand of a predicate. Bound column expressions and bound
	 * subquery criteria keep the current expression; an unbound column
	 * expression is replaced by the column reference it maps to. Returns null
	 * when the operand can't be resolved.
	 */
	private Expression2 mapOperand(Clause operand, Expression2 left, EvaluationScope columnMap) {
		if (operand instanceof Expression3) {
			if (operand.isBound()) {
				return left;
			}
			Expression3 column = (Expression3) operand;
			if (!columnMap.containsKey(column)) {
				return null;
			}
			Expression3 mapped = columnMap.get(column);
			return new ColumnRef(mapped.getTable(), mapped.getColumnName());
		}
		if (operand instanceof InSubqueryCriteria && operand.isBound()) {
			return left;
		}
		return null;
	}

	/**
	 * Adds one batch of IN clause value rows to the provided condition list.
	 * The IN condition is built from the left expressions and the given value
	 * rows, and the matching criteria are attached. This is a helper used by
	 * buildInSet.
	 */
	private void addInRow(Expression expression, List<SqlCondition> conditions, Expression2[] left,
			Expression3[] columns, List<Expression2[]> rows, List<Expression3[]> rowColumns, boolean flag,
			Boolean truth, QueryContext3 context) throws Exception {
		ComparisonPredicate condition = buildInCondition(left, rows);
		CriteriaMap criteria = buildRowCriteria(expression, columns, rowColumns, null, context);
		conditions.add(new SqlCondition(flag, Database.createDefault().buildConditionSql(condition), truth, true, criteria));
	}

	private CriteriaMap buildRowCriteria(Expression expression, Expression3[] columns, List<Expression3[]> rowColumns,
			EvaluationScope columnMap, QueryContext3 context) throws Exception {
		if (columns == null || columns.length == 0 || rowColumns == null || rowColumns.isEmpty()) {
			return null;
		}
		CriteriaMap merged = null;
		for (Expression3[] row : rowColumns) {
			CriteriaMap criteria = buildPairCriteria(expression, columns, row, columnMap, context);
			if (criteria != null) {
				// Row criteria are combined as alternatives (either), while the columns within one
				// row are merged as values that must all hold.
				merged = merged == null ? criteria : CriteriaMerger.mergeEither(merged, criteria, PropagationMode.ValuePropagation,
						context.getSequence());
			}
		}
		return merged;
	}

	private static ComparisonPredicate buildInCondition(Expression2[] leftItems, List<Expression2[]> rows) {
		// Multi-column IN uses composite tuples on both sides, e.g. (a,b) IN ((1,2),(3,4)); one
		// column uses plain values.
		boolean composite = leftItems.length > 1;
		Expression2[] values = new Expression2[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			Expression2[] row = rows.get(i);
			if (composite) {
				values[i] = new CompositeTask(row);
			} else {
				values[i] = row[0];
			}
		}
		Expression2 left = composite ? new CompositeTask(leftItems) : leftItems[0];
		CompositeTask right = new CompositeTask(values);
		return new ComparisonPredicate(left, ComparisonOperator.IN, right);
	}

	/**
	 * Builds the expression set for a list of IN clause value rows. Batched
	 * specs produce one IN condition per batch; otherwise each row becomes a
	 * conjunction of equality conditions. Returns null when there are no rows.
	 */
	ExpressionSet buildInSet(Expression expression, InSpec spec, Expression2[] left, Expression3[] columns,
			List<Expression2[]> rows, List<Expression3[]> rowColumns, boolean flag, Boolean truth,
			QueryContext3 context) throws Exception {
		if (rows == null || rows.isEmpty() || rows.get(0) == null || rows.get(0).length == 0) {
			return null;
		}
		List<SqlCondition> conditions = new ArrayList<SqlCondition>();
		boolean unique = spec.isUnique();
		if (spec.isBatched()) {
			List<Expression2[]> batch = new ArrayList<Expression2[]>();
			// Per-row columns are kept only when there is exactly one entry per row; otherwise
			// batches get no row criteria.
			List<Expression3[]> batchColumns = rowColumns != null && rowColumns.size() == rows.size()
					? new ArrayList<Expression3[]>() : null;
			for (int i = 0; i < rows.size(); i++) {
				batch.add(rows.get(i));
				if (batchColumns != null) {
					batchColumns.add(rowColumns.get(i));
				}
				// A batch is flushed at exactly the batch size and the remainder after the loop. A
				// batch size of -1 never matches here, so all rows form one condition.
				if (batch.size() == spec.getBatchSize()) {
					addInRow(expression, conditions, left, columns, batch, batchColumns, flag, truth, context);
					batch.clear();
					if (batchColumns != null) {
						batchColumns.clear();
					}
				}
			}
			if (!batch.isEmpty()) {
				addInRow(expression, conditions, left, columns, batch, batchColumns, flag, truth, context);
			}
		} else {
			for (int i = 0; i < rows.size(); i++) {
				Expression2[] row = rows.get(i);
				Expression3[] columnsForRow = rowColumns != null && rowColumns.size() > i ? rowColumns.get(i) : null;
				// Each value group must match the number of left expressions, and so must its
				// column list when one is present.
				if (row.length != left.length || (columnsForRow != null && columnsForRow.length != left.length)) {
					throw ErrorFactory2.wrap(new DataSourceException(
							"Number of items in the IN clause value group should be the same as the number of arguments in criteria."));
				}
				Expression2 first = left[0];
				Expression2 firstValue = row[0];
				Condition condition = new ComparisonPredicate(first, ComparisonOperator.EQUAL, firstValue);
				for (int k = 1; k < left.length; k++) {
					Expression2 item = left[k];
					Expression2 value = row[k];
					ComparisonPredicate equality = new ComparisonPredicate(item, ComparisonOperator.EQUAL, value);
					condition = new LogicalCondition(condition, BoolOp.And, equality);
				}
				CriteriaMap criteria = buildPairCriteria(expression, columns, columnsForRow, null, context);
				conditions.add(new SqlCondition(flag, Database.createDefault().buildConditionSql(condition), truth, true, criteria));
			}
		}
		// The && binds before ||, so the result is also multi when there are no columns and the
		// expression has slicing, whatever the uniqueness.
		boolean multi = unique && (spec.getBatchSize() == -1 || spec.getBatchSize() > 1)
				|| columns == null && context.getPushdown().getMapping(expression) != null;
		return new ExpressionSet(conditions, multi, context);
	}

	/**
	 * Builds criteria for this clause when the expression has slicing. If
	 * argument columns and value rows are given, row criteria are built.
	 * Otherwise, when one column operand is bound, criteria for the other
	 * column are built, with range slicing for range operators. Returns null
	 * if slicing or a bound operand is missing.
	 */
	CriteriaMap buildCriteria(Expression expression, EvaluationScope columnMap, QueryContext3 context,
			Expression3[] columns, List<Expression3[]> rowColumns) throws Exception {
		if (context.getPushdown().getMapping(expression) == null) {
			return null;
		}
		if (columns == null || rowColumns == null) {
			Expression3 column = null;
			Expression3 value = null;
			ComparisonOperator op = getOperator();
			if (getLeftOperand() instanceof Expression3 && getRightOperand() instanceof Expression3) {
				Expression3 leftColumn = (Expression3) getLeftOperand();
				Expression3 rightColumn = (Expression3) getRightOperand();
				if (rightColumn.isBound() && !(rightColumn instanceof SubQueryNode)) {
					column = leftColumn;
					value = rightColumn;
				} else if (leftColumn.isBound() && !(leftColumn instanceof SubQueryNode)) {
					column = rightColumn;
					value = leftColumn;
					op = mirrorOperator(op);
				}
			}
			if (value == null) {
				return null;
			}
			TimeSpanSlicingMode slicing = null;
			if (isRangeOperator(op)) {
				slicing = findSlicing(op, expression, column, value, context);
			}
			return buildCriteriaFor(column, value, columnMap, context, op, slicing);
		}
		return buildRowCriteria(expression, columns, rowColumns, columnMap, context);
	}

	private CriteriaMap buildPairCriteria(Expression expression, Expression3[] columns, Expression3[] values,
			EvaluationScope columnMap, QueryContext3 context) throws Exception {
		if (columns == null || columns.length == 0) {
			return null;
		}
		if (context.getPushdown().getMapping(expression) == null) {
			return null;
		}
		CriteriaMap merged = null;
		for (int i = 0; i < columns.length; i++) {
			Expression3 column = columns[i];
			Expression3 value = values != null && values.length > i ? values[i] : null;
			CriteriaMap criteria = buildCriteriaFor(column, value, columnMap, context, ComparisonOperator.EQUAL, null);
			merged = merged == null ? criteria
					: CriteriaMerger.mergeValues(merged, criteria, PropagationMode.ValuePropagation, context.getSequence());
			// A column without criteria makes the whole row produce no criteria.
			if (merged == null) {
				return null;
			}
		}
		return merged;
	}

	static CriteriaMap buildCriteriaFor(Expression3 column, Expression3 value, EvaluationScope columnMap,
			QueryContext3 context, ComparisonOperator op, TimeSpanSlicingMode slicing) {
		// Only bound values yield a constraint; otherwise no criteria are returned.
		if (value == null || !value.isBound()) {
			return null;
		}
		ComparableRecord valueRecord = new ComparableRecord(value, context.getComparator());
		Constraint constraint = new Constraint(valueRecord, op, PropagationMode.ValuePropagation);
		PredicateList constraints = new PredicateList();
		constraints.add(constraint);
		Expression3 target = column;
		if (columnMap != null && columnMap.containsKey(column)) {
			target = columnMap.get(column);
		}
		ComparableRecord columnRecord = null;
		if (slicing != null) {
			columnRecord = new QuerySlice(target, context.getComparator());
			// The slice is added as a start slice for > and >=, and as an end slice otherwise.
			slicing.addSlice((QuerySlice) columnRecord, op == ComparisonOperator.BIGGER_EQUAL || op == ComparisonOperator.BIGGER);
		} else {
			columnRecord = new ComparableRecord(target, context.getComparator());
		}
		Disjunction disjunction = new Disjunction(columnRecord, constraints);
		return new CriteriaMap(columnRecord, disjunction, context);
	}

	/**
	 * Applies the configured evaluator to two operand rows and returns
	 * the result as a typed constant.
	 */
	@Override
	protected Row applyOperator(Row op1, Row op2) {
		return evaluator.compare(op1, op2);
	}

	/**
	 * Delegates to applyOperator with the operand rows in the same order.
	 */
	@Override
	protected Row evaluateRows(Row right, Row left) {
		// The parameter names are reversed, but the order is passed on as given, so the first row
		// is still the left side.
		return applyOperator(right, left);
	}

	/**
	 * Returns true for the range operators >, >=, < and <=.
	 */
	private boolean isRangeOperator(ComparisonOperator op) {
		return op == ComparisonOperator.BIGGER_EQUAL || op == ComparisonOperator.BIGGER
				|| op == ComparisonOperator.SMALLER_EQUAL || op == ComparisonOperator.SMALLER;
	}

	/**
	 * Returns the operator that holds when the operands change sides.
	 */
	private static ComparisonOperator mirrorOperator(ComparisonOperator op) {
		if (op == ComparisonOperator.BIGGER) {
			return ComparisonOperator.SMALLER;
		} else if (op == ComparisonOperator.BIGGER_EQUAL) {
			return ComparisonOperator.SMALLER_EQUAL;
		} else if (op == ComparisonOperator.SMALLER) {
			return ComparisonOperator.BIGGER;
		} else if (op == ComparisonOperator.SMALLER_EQUAL) {
			return ComparisonOperator.BIGGER_EQUAL;
		}
		return op;
	}

	/**
	 * Finds the slicing descriptor for a range comparison of a column against
	 * a bound value. The column's table alias must match the expression's
	 * alias; ">" and ">=" must compare the slicing's from column, "<" and
	 * "<=" its to column. Returns null otherwise.
	 */
	private TimeSpanSlicingMode findSlicing(ComparisonOperator op, Expression expression, Expression3 column,
			Expression3 value, QueryContext3 context) {
		if (column == null || value == null) {
			return null;
		}
		// The alias comparison ignores case, and so do the column name checks below.
		if (!QueryUtils.equalsIgnoreCase(column.getTable().getAlias(), expression.getAlias())) {
			return null;
		}
		TimeSpanSlicingMode slicing = context.getPushdown().getMapping(expression);
		if (slicing == null) {
			return null;
		}
		boolean from = (op == ComparisonOperator.BIGGER || op == ComparisonOperator.BIGGER_EQUAL)
				&& QueryUtils.equalsIgnoreCase(slicing.getFromValue(), column.getColumnName());
		if (from) {
			return slicing;
		}
		boolean to = (op == ComparisonOperator.SMALLER || op == ComparisonOperator.SMALLER_EQUAL)
				&& QueryUtils.equalsIgnoreCase(slicing.getToValue(), column.getColumnName());
		if (to) {
			return slicing;
		}
		return null;
	}

	static class DefaultOp extends Evaluator {
		private DefaultOp() {
		}

		/**
		 * Fallback evaluator that returns UNKNOWN for any comparison.
		 * Used for operators without a specific evaluator.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			return TriState.UNKNOWN;
		}
	}

	static class ContainsOp extends Evaluator {
		private AbstractFunction function;
		private AbstractContext evalContext;

		private ContainsOp() {
		}

		/**
		 * Prepares the contains evaluator by initializing the underlying
		 * function and its evaluation context.
		 */
		@Override
		public void prepare(Clause left, Clause right) throws Exception {
			super.prepare(left, right);
			function = new ContainsFunction();
			evalContext = new FunctionContext(context.getTableInfo(), context.getConverter(false), !context.isCaseInsensitive());
		}

		/**
		 * Evaluates containment between the two row values using the
		 * contains function; any failure yields FALSE.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			try {
				Object result = function.evaluate(evalContext, new Object[] { op1.getValue(), op2.getValue() });
				TypedConstant constant = new TypedConstant(result, null);
				// Any failure of the contains function counts as FALSE, not UNKNOWN.
				return constant.compareKey(TriState.TRUE, context) == 0 ? TriState.TRUE : TriState.FALSE;
			} catch (Exception e) {
				return TriState.FALSE;
			}
		}
	}

	static class NotInOp extends InOp {
		public NotInOp() {
			super(false);
		}

		/**
		 * Evaluates NOT IN semantics by checking whether the left operand
		 * is absent from the right-hand set.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			return matchesIn(op1, op2, context) ? TriState.FALSE : TriState.TRUE;
		}
	}

	static class DistinctFromOp extends NotDistinctFromOp {
		private DistinctFromOp() {
		}

		/**
		 * Evaluates DISTINCT FROM semantics by negating the result of
		 * NOT DISTINCT FROM comparison.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			// Anything other than TRUE, including UNKNOWN, becomes TRUE here.
			return super.evaluate(op1, op2, context) == TriState.TRUE ? TriState.FALSE : TriState.TRUE;
		}
	}

	static class NotDistinctFromOp extends InOp {
		public NotDistinctFromOp() {
			super(true);
		}

		/**
		 * Treats nulls as comparable values for this operator. Allows
		 * evaluation to continue even when operands are null.
		 */
		@Override
		protected boolean isNullOperand(Row op1, Row op2) {
			return false;
		}

		/**
		 * Uses set membership when the right operand is a node group and
		 * key comparison otherwise.
		 */
		@Override
		protected boolean matchesIn(Row op1, Row op2, QueryContext3 context) {
			if (op2 instanceof NodeGroup) {
				return super.matchesIn(op1, op2, context);
			}
			return op1.compareKey(op2, context) == 0;
		}
	}

	static class DistinctOrNotOp extends InOp {
		private final boolean distinct;

		public DistinctOrNotOp(ComparisonOperator op) {
			// The flag lets null operands reach evaluate for both DISTINCT forms, so nulls are
			// compared rather than giving UNKNOWN.
			super(op.equals(ComparisonOperator.NOT_DISTINCT_FROM) || op.equals(ComparisonOperator.DISTINCT_FROM));
			this.distinct = op.equals(ComparisonOperator.DISTINCT_FROM);
		}

		/**
		 * Adjusts IN-style membership evaluation based on whether the
		 * operator expects match or mismatch against the map.
		 */
		@Override
		protected boolean matchesIn(Row op1, Row op2, QueryContext3 context) {
			// The right operand is cast without a check, so it must be a SortedKeyMap; anything
			// else throws ClassCastException.
			boolean result = ((SortedKeyMap) op2).containsNormalized(op1);
			// For DISTINCT FROM the result is inverted: a match gives false.
			return distinct != result;
		}
	}

	static class InOp extends Evaluator {
		private final boolean negated;

		public InOp(boolean flag) {
			this.negated = flag;
		}

		/**
		 * When the flag is set, null operands do not short-circuit the
		 * evaluation.
		 */
		@Override
		protected boolean isNullOperand(Row op1, Row op2) {
			return !negated && super.isNullOperand(op1, op2);
		}

		/**
		 * Checks whether the value is contained in the right-hand node
		 * group; any other right operand never matches.
		 */
		protected boolean matchesIn(Row op1, Row op2, QueryContext3 context) {
			if (!(op2 instanceof NodeGroup)) {
				return false;
			}
			return ((NodeGroup) op2).containsNode(op1, context);
		}

		/**
		 * Evaluates standard IN semantics and falls back to UNKNOWN when
		 * the first key of the set is null for non-flagged forms.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			if (matchesIn(op1, op2, context)) {
				return TriState.TRUE;
			}
			// A miss gives UNKNOWN instead of FALSE when the set's first key is null and nulls
			// were not made comparable, following SQL's NOT IN null rules.
			return (!negated && op2 instanceof SortedKeyMap && ((SortedKeyMap) op2).firstKeyIsNull())
					? TriState.UNKNOWN : TriState.FALSE;
		}
	}

	static class FalseOp extends Evaluator {
		private FalseOp() {
		}

		/**
		 * Indicates that null operands are permitted for this operator.
		 */
		@Override
		protected boolean isNullOperand(Row op1, Row op2) {
			return false;
		}

		/**
		 * Evaluates the operator and always returns a false result.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			return TriState.FALSE;
		}
	}

	static class LikeOp extends Evaluator {
		private Pattern pattern;
		private final String escape;
		private boolean patternFixed;

		public LikeOp(String escape) {
			this.escape = escape;
		}

		private String quoteSpecial(String value) {
			return SPECIAL_CHARS.matcher(value).replaceAll("\\\\$0");
		}

		private String toRegex(String pattern) {
			boolean hasEscape = escape != null && escape.length() > 0;
			int len = hasEscape ? escape.length() : 0;
			StringBuilder s1 = new StringBuilder();
			int pos = 0;
			int size = pattern.length();
			while (pos < size) {
				// An escape may be longer than one character; matching here is case-sensitive
				// (false flag) and checks the whole escape string at pos.
				if (hasEscape && pos + len <= size && StringUtils.startsWith(pattern.substring(pos), escape, false)) {
					// A doubled escape stands for the escape string itself as a literal, e.g. with
					// escape "!" the input "!!" becomes a literal "!" and consumes two escape
					// lengths.
					if (pos + len * 2 <= size
							&& StringUtils.startsWith(pattern.substring(pos + len), escape, false)) {
						String esc = quoteSpecial(escape);
						// quoteSpecial leaves a backslash unchanged, because it is not in
						// SPECIAL_CHARS, so a lone backslash is doubled here to stay a literal in
						// the regex.
						if ("\\".equals(escape) && esc.equals(escape)) {
							s1.append("\\\\");
						} else {
							s1.append(esc);
						}
						pos += len * 2;
						continue;
					}
					// A single escape makes the next character literal, so "%" and "_" after it
					// are quoted instead of becoming wildcards. An escape at the very end of the
					// pattern is dropped and adds nothing.
					pos += len;
					if (pos < size) {
						String rest = pattern.substring(pos, pos + 1);
						String esc = quoteSpecial(rest);
						if ("\\".equals(rest) && esc.equals(rest)) {
							s1.append("\\\\");
						} else {
							s1.append(esc);
						}
						pos++;
					}
					continue;
				}
				char ch = pattern.charAt(pos);
				if (ch == '%') {
					s1.append(".*");
				} else if (ch == '_') {
					s1.append(".");
				} else if (ch == '[' || ch == ']') {
					s1.append(ch);
				} else {
					String tmp = pattern.substring(pos, pos + 1);
					String esc = quoteSpecial(tmp);
					if ("\\".equals(tmp) && esc.equals(tmp)) {
						s1.append("\\\\");
					} else {
						s1.append(esc);
					}
				}
				pos++;
			}
			// Anchored at both ends so the whole value must match, e.g. LIKE "a%" becomes "^a.*$".
			return "^" + s1.toString() + "$";
		}

		/**
		 * Prepares the LIKE evaluator by precomputing the regular
		 * expression pattern from a bound right operand when available.
		 */
		@Override
		public void prepare(Clause left, Clause right) throws Exception {
			// With a bound pattern the regex is compiled once here; otherwise evaluate recompiles
			// it from each right row.
			if (right.isBound()) {
				compilePattern(right.evaluate(null));
				patternFixed = true;
			}
		}

		private void compilePattern(Row op2) {
			// A null pattern leaves pattern null, and evaluate then returns UNKNOWN.
			if (op2 == null || op2.isNull()) {
				pattern = null;
				return;
			}
			String pattern0 = toRegex(op2.getValue().toString());
			// DOTALL lets "%" and "_" also match line breaks in the value.
			int flags = Pattern.DOTALL;
			if (getContext().isCaseInsensitive()) {
				flags |= Pattern.CASE_INSENSITIVE;
			}
			pattern = Pattern.compile(pattern0, flags);
		}

		/**
		 * Only a null left operand yields UNKNOWN without evaluation.
		 */
		@Override
		protected boolean isNullOperand(Row op1, Row op2) {
			// Only the left side is checked, so a null pattern reaches evaluate and yields UNKNOWN
			// there.
			return op1.isNull();
		}

		/**
		 * Evaluates the LIKE predicate against the given left operand and
		 * generated regular expression.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			if (!patternFixed) {
				compilePattern(op2);
			}
			if (pattern == null) {
				return TriState.UNKNOWN;
			}
			return pattern.matcher(op1.getValue().toString()).matches() ? TriState.TRUE : TriState.FALSE;
		}
	}

	static class IsNotOp extends NotEqualOp {
		private IsNotOp() {
		}

		/**
		 * Indicates that null operands are permitted for this operator.
		 */
		@Override
		protected boolean isNullOperand(Row op1, Row op2) {
			return false;
		}
	}

	static class IsOp extends EqualOp {
		private IsOp() {
		}

		/**
		 * Indicates that null operands are permitted for this operator.
		 */
		@Override
		protected boolean isNullOperand(Row op1, Row op2) {
			return false;
		}
	}

	static class SmallerEqualOp extends Evaluator {
		private SmallerEqualOp() {
		}

		/**
		 * Evaluates "less than or equal to" comparisons between two rows.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			int comp = op1.compareKey(op2, context);
			return comp <= 0 ? TriState.TRUE : TriState.FALSE;
		}
	}

	static class SmallerOp extends Evaluator {
		private SmallerOp() {
		}

		/**
		 * Evaluates strict less-than comparison between two rows.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			int comp = op1.compareKey(op2, context);
			return comp < 0 ? TriState.TRUE : TriState.FALSE;
		}
	}

	static class NotEqualOp extends Evaluator {
		private NotEqualOp() {
		}

		/**
		 * Evaluates inequality comparison between two rows using key
		 * ordering semantics.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			int comp = op1.compareKey(op2, context);
			return comp == 0 ? TriState.FALSE : TriState.TRUE;
		}
	}

	static class EqualOp extends Evaluator {
		private EqualOp() {
		}

		/**
		 * Evaluates equality comparison by delegating to key-based
		 * ordering of the operand rows.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			int comp = op1.compareKey(op2, context);
			return comp == 0 ? TriState.TRUE : TriState.FALSE;
		}
	}

	static class BiggerEqualOp extends Evaluator {
		private BiggerEqualOp() {
		}

		/**
		 * Evaluates "greater than or equal to" comparisons using the
		 * underlying key-based ordering.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			int comp = op1.compareKey(op2, context);
			return comp >= 0 ? TriState.TRUE : TriState.FALSE;
		}
	}

	static class BiggerOp extends Evaluator {
		private BiggerOp() {
		}

		/**
		 * Evaluates strict greater-than comparisons between two rows.
		 */
		@Override
		protected TriState evaluate(Row op1, Row op2, QueryContext3 context) {
			int comp = op1.compareKey(op2, context);
			return comp > 0 ? TriState.TRUE : TriState.FALSE;
		}
	}

	abstract static class Evaluator {
		protected QueryContext3 context;
		private final boolean[] bound = { false, false };
		private boolean first = true;
		private boolean reversed;

		private Evaluator() {
		}

		protected QueryContext3 getContext() {
			return context;
		}

		protected boolean isNullOperand(Row op1, Row op2) {
			return op1.isNull() || op2.isNull();
		}

		public Row compare(Row op1, Row op2) {
			if (isNullOperand(op1, op2)) {
				return TriState.UNKNOWN;
			}
			// decided once: a type code 91 operand compared with a bound operand
			if (first) {
				// Decided on the first non-null comparison only and kept for the life of this
				// evaluator: a type code 91 operand compared against the other side when that side
				// was bound at init. Later calls reuse the decision even if operand types change.
				reversed = op1.getTypeCode() == 91 && this.bound[1]
						|| op2.getTypeCode() == 91 && this.bound[0];
				first = false;
			}
			if (reversed) {
				boolean nullSafe = context.isNullSafe();
				// While reversed, the context is switched to null-safe for this one evaluation and
				// the previous setting is put back in the finally block, so an exception from
				// evaluate never leaves the context changed.
				context.setNullSafe(reversed);
				try {
					return evaluate(op1, op2, context);
				} finally {
					context.setNullSafe(nullSafe);
				}
			}
			return evaluate(op1, op2, context);
		}

		protected abstract TriState evaluate(Row op1, Row op2, QueryContext3 context);

		public void init(QueryContext3 context, Clause left, Clause right) throws Exception {
			this.context = context;
			prepare(left, right);
			// The bound flags are recorded after prepare, so prepare cannot read them; the first
			// call to compare relies on init having run.
			bound[0] = left.isBound();
			bound[1] = right.isBound();
		}

		public void prepare(Clause left, Clause right) throws Exception {
		}
	}
}
