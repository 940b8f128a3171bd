package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class SelectClauseAnalyzer implements Cursor {
	private CompletionStatus state = CompletionStatus.Partial;

	Hashtable<ClauseType, List<Object>> clauses;

	public SelectClauseAnalyzer(QueryRef query) {
		clauses = new  Hashtable<ClauseType, List<Object>>();
		analyze(query);
	}

	@Override
	public CompletionStatus getState() {
		return state;
	}

	@Override
	public List<Object> getItems() {
		return null;
	}

	@Override
	public Hashtable<Object, Object> getValues() {
		return null;
	}

	@Override
	public Hashtable<ClauseType, List<Object>> getClauses() {
		return clauses;
	}

	private void analyze(QueryRef query) {
		if (query == null) {
			return;
		}
		ExprParser batch = query.getBatch();
		if (batch.getSelect() == null) {
			return;
		}

		AbstractLoadStatement currentNode = batch.getSelect();

		// Try to analyze the node
		if (currentNode instanceof UnionNode) {
			setState(CompletionStatus.None);
			addClause((Object) null, ClauseType.Union);
		} else {
			for (Column childNode : currentNode.getSelectList()) {
				if (!isPlainProjection(childNode)) {
					setState(CompletionStatus.None);
					addClause(childNode, ClauseType.SubSelect);
				}
			}
		}

		for (Join join : currentNode.getJoins()) {
			setState(CompletionStatus.None);
			addClause(join, ClauseType.Join);
		}

		if (currentNode.getParameters() != null && !isPushableCondition(currentNode.getParameters())) {
			setState(CompletionStatus.None);
			addClause((Object) null, ClauseType.Where);
		}

		if (currentNode.getGroupBy() != null) {
			for (Expression2 groupBy : currentNode.getGroupBy()) {
				setState(CompletionStatus.None);
				addClause(groupBy, ClauseType.Grouping);
			}
		}

		if (currentNode instanceof SelectNode
				&& ((SelectNode) currentNode).getHaving() != null) {
			setState(CompletionStatus.None);
			addClause((Object) null, ClauseType.Having);
		}

		if (currentNode.getOrderBy() != null) {
			for (OrderByItem orderBy : currentNode.getOrderBy()) {
				setState(CompletionStatus.None);
				addClause(orderBy, ClauseType.OrderBy);
			}
		}

		if (currentNode.getLimit() != null) {
			setState(CompletionStatus.None);
			addClause(currentNode.getLimit(), ClauseType.Limit);
		}

		if (currentNode.getUpperBound() != null) {
			setState(CompletionStatus.None);
			addClause(currentNode.getUpperBound(), ClauseType.Offset);
		}
	}

	private boolean isPlainProjection(Column node) {
		if (node.isSubSelect()) {
			return false;
		} else if (node.containsSubSelect()) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isPushableCondition(Condition condition) {
		if (condition instanceof LogicalCondition) {
			LogicalCondition anded = (LogicalCondition) condition;

			Expression2 left = anded.getLeft();
			if (left instanceof Condition) {
				if (!isPushableCondition((Condition) left)) {
					return false;
				}
			}
			Expression2 right = anded.getRight();
			if (right instanceof Condition) {
				if (!isPushableCondition((Condition) right)) {
					return false;
				}
			}
		} else if (condition instanceof ComparisonPredicate) {
			ComparisonPredicate predicate = (ComparisonPredicate) condition;
			if (ComparisonOperator.IN == predicate.getOperator()) {
				Expression2 left = predicate.getOperand();
				if (!(left instanceof ColumnExpression)
						&& !(left instanceof CompositeTask)) {
					addClause(predicate, ClauseType.Where);
					return false;
				} else {
					return true;
				}
			} else if (!(ComparisonOperator.EQUAL == predicate.getOperator())
					&& !(ComparisonOperator.LIKE == predicate.getOperator())
					&& !("PREDICT TRUE".equals(predicate.getOperatorText()))) {
				return false;
			}
		}

		return true;
	}

	private void setState(CompletionStatus newState) {
		if (newState == CompletionStatus.Partial) {
			if (state == CompletionStatus.None) {
				return;
			}
		} else if (newState == CompletionStatus.Complete) {
			if (state == CompletionStatus.None
					|| state == CompletionStatus.Partial) {
				return;
			}
		}
		state = newState;
	}

	private void addClause(Object node, ClauseType type) {
		List<Object> list;
		if (!clauses.containsKey(type)) {
			list = new ArrayList<Object>();
			clauses.put(type, list);
		} else {
			list = clauses.get(type);
		}
		if (node != null) {
			list.add(node);
		}
	}
}
