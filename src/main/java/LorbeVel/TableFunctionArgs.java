package LorbeVel;

/**
 * Helpers for reading the arguments of table-valued functions and for rewriting a query so those
 * arguments come back as extra columns.
 */
class TableFunctionArgs {

	public static Expression2 getFirstArgument(JoinItem item) throws Exception {
		return getArgument(item, 0);
	}
	
	/**
	 * Argument 1 is the root path and must be a constant; when it is absent the result is null.
	 */
	public static String getRootPath(JoinItem node) throws Exception {
		Expression2 argument = getArgument(node, 1);
		if (argument != null) {
			if (argument.isConstant()) {
				final Value value = argument.getValue();
				return value.getString("");
			} else {
				throw Messages2.createException("Argument '{0}' to table-valued function '{1}' must be a constant expression.", "RootPath", TableFunctionArgs.getFunctionName(node));
			}
		}
		return null;
	}

	/**
	 * Argument 2 holds the flags and must be a constant; when it is absent the result is 0.
	 */
	public static int getFlags(JoinItem node) throws Exception {
		Expression2 argument = getArgument(node, 2);
		if (argument != null) {
			if (argument.isConstant()) {
				final Value value = argument.getValue();
				return value.getInt(0);
			} else {
				throw Messages2.createException("Argument '{0}' to table-valued function '{1}' must be a constant expression.", "Flags", TableFunctionArgs.getFunctionName(node));
			}
		}
		return 0;
	}
	
	/**
	 * Returns null instead of throwing when the function has fewer arguments than argIndex + 1.
	 */
	public static Expression2 getArgument(JoinItem item, int argIndex) {
		FunctionExpression node = item.getFunction();
		if (node.getArguments().size() > argIndex)
			return node.getArguments().get(argIndex);
		return null;
	}
	
	public static String getFunctionName(JoinItem item) {
		return item.getFunction().getFullName();
	}
	
	/**
	 * colCount[0] receives the column count before the hidden argument columns are appended, so
	 * callers can tell the user-visible columns from the appended ones.
	 */
	public static QueryRef rewriteQuery(QueryRef qr, int[] colCount) throws Exception {
		ExprParser rewrittenStmt = (ExprParser)qr.getParser().clone();
		new ArgumentRewriter().processStatement(rewrittenStmt);
		colCount[0] = rewrittenStmt.getSelect().getColumns().size();
		// Walks the original statement, not the rewritten one, because the rewriter clears the
		// location from the FROM item.
		rewrittenStmt = appendArgumentColumns(qr.getParser(), rewrittenStmt);
		
		final QueryRef modQref = new QueryRef(rewrittenStmt, qr.getSource(), null, qr.getOptions());
		modQref.setParameters(qr.getParameters());
		return modQref;
	}
	
	private static ExprParser appendArgumentColumns(ExprParser originalStmt, ExprParser modifiedStmt) throws Exception {
		AbstractLoadStatement selectStmt = modifiedStmt.getSelect();
		JoinItem item = originalStmt.getSelect().getFrom().getLocation();
	    ColumnList cols = selectStmt.getColumns();
		// For table-valued functions, add the necessary hidden columns to the 
		// select list.
		int argId = 0;
		while (item != null) {
			argId++;
			Expression2 fc = getFirstArgument(item);
			if (fc == null)
				throw Messages2.createException("Table-valued function '{0}' requires a column reference as the first argument.");
			// Hidden columns are numbered from 1 in function order, for example __ca__1 and
			// __ca__2.
			String argColName = "__ca__" + argId;
			cols.add(aliasExpression(fc, argColName));
			item = item.getNext();
		}
		selectStmt.setSources(cols);
		return new ExprParser(selectStmt);
	}
	
	/**
	 * Rebuilds the expression as a select column carrying the alias; any unlisted expression type
	 * is rejected.
	 */
	private static Column aliasExpression(Expression2 node, String alias) throws Exception {
		if (node instanceof ColumnRef) {
			ColumnRef colExpr = (ColumnRef)node;
			return new ColumnRef(colExpr.getTable(), colExpr.getName(), alias);
		}
		if (node instanceof TerminalNode) {
			TerminalNode colExpr = (TerminalNode)node;
			return new TerminalNode(alias, (ColumnExpression)colExpr.getExpression());
		}
		if (node instanceof NamedItem) {
			NamedItem jeExpr = (NamedItem)node;
			return new NamedItem(jeExpr.getName(), alias, jeExpr.getArguments(), true, jeExpr.getDefaultValue(), jeExpr.getTag());
		}
		if (node instanceof FunctionExpression) {
			FunctionExpression fcExpr = (FunctionExpression)node;
			return new FunctionExpression(fcExpr.getName(), alias, fcExpr.getArguments(), fcExpr.getDefaultValue());
		}
		if (node instanceof WrappedExpression) {
			WrappedExpression pcExpr = (WrappedExpression)node;
			return new WrappedExpression(alias, (ArithmeticExpression)pcExpr.getExpression());
		}
		if (node instanceof ArithmeticExpression) {
			ArithmeticExpression jcExpr = (ArithmeticExpression)node;
			return new WrappedExpression(alias, jcExpr);
		}
		if (node instanceof ColumnExpression) {
			ColumnExpression colExpr = (ColumnExpression)node;
			return new TerminalNode(alias, colExpr);
		}
		if (node instanceof WrappedValue) {
			WrappedValue constExpr = (WrappedValue)node;
			return new ConstantExpression(alias, constExpr);
		}
		throw ErrorFactory5.create(ErrorCategory.CORE, "Invalid expression type");
	}
	
	/**
	 * Removes table-valued function calls from the FROM clause and drops predicates that reference
	 * their columns, so the source query can run without them.
	 */
	static class ArgumentRewriter extends SqlTreeTransformer {
		
		private JoinItem filterNode;

		private ArgumentRewriter() {
		}
		
		@Override
		protected Expression rewriteFromClause(Expression fromItem) throws Exception {
			if (fromItem.hasLocation()) {
				filterNode = fromItem.getLocation();
				return Expression.builder(fromItem.getPrefix(), fromItem.getSuffix(), fromItem.getName())
						.setAlias(fromItem.getAlias())
						.setPredicate(fromItem.getPredicate())
						.setParent(fromItem.getParent())
						.setSubQuery(fromItem.getSubQuery())
						.setNamespace(fromItem.getNamespace())
						.setLocation((JoinItem)null)
						.setStep((BatchEntry)null)
						.build();
			}
			return fromItem;
		}

		@Override
		protected Condition rewriteCondition(Condition condition) throws Exception {
			if (condition instanceof LogicalCondition)
				return rewriteBinary((LogicalCondition)condition);
			if (condition instanceof ConstantPredicate) {
				ConstantPredicate cnp = (ConstantPredicate)condition;
				Expression2 expression = rewriteValue(cnp.getOperand());
				if (expression == null)
					return null;
				if (expression != cnp.getOperand())
					return new ConstantPredicate(expression, cnp.getQuery(), cnp.getOperator(), cnp.isNegated());
			}
			else if (condition instanceof ComparisonPredicate) {
				ComparisonPredicate lp = (ComparisonPredicate)condition;
				Expression2 left = rewriteValue(lp.getLeft());
				// A null result means the operand was dropped, so the whole predicate is dropped
				// too; a new node is created only when an operand changed.
				if (lp.getMiddle() == null) {
					if (left == null)
						return null;
					if (left != lp.getLeft())
						return new ComparisonPredicate(left, lp.getOperator(), lp.isNegated(), null, lp.getRight());
				} else {
					Expression2 middle = rewriteValue(lp.getMiddle());
					Expression2 right = rewriteValue(lp.getRight());
					if (left == null || middle == null || right == null)
						return null;
					if (left != lp.getLeft() || middle != lp.getMiddle() || right != lp.getRight())
						return new ComparisonPredicate(left, lp.getOperator(), lp.isNegated(), middle, right);
				}
			}
			return super.rewriteCondition(condition);
		}

		private Condition rewriteBinary(LogicalCondition cond) throws Exception {
			Expression2 newLeft = rewriteValue(cond.getLeft());
			Expression2 newRight = rewriteValue(cond.getRight());
			// Under AND, a dropped side leaves the other side in place; under any other operator,
			// a dropped side drops the whole condition.
			if ((newLeft == null || newRight == null) && cond.getOperator() != BoolOp.And)
				return null;
			if (newLeft == null) {
				if (newRight instanceof Condition)
					return (Condition)newRight;
				else
					return null;
			}
			if (newRight == null) {
				if (newLeft instanceof Condition)
					return (Condition)newLeft;
				else
					return null;
			}
			if (newLeft != cond.getLeft() || newRight != cond.getRight())
				return new LogicalCondition(newLeft, cond.getOperator(), newRight);
			else
				return cond;
		}
		
		@Override
		protected Column rewriteExpression(Column expr) throws Exception {
			if (shouldDropPredicate(expr))
				return null;
			else
				return expr;
		}
		
		private boolean shouldDropPredicate(Column expr) {
			if (expr instanceof ColumnRef) {
				JoinItem node = currentPredicate();
				if (node != null)
					return node.matches(expr, true);
			}
			return false;
		}

		/**
		 * Prefers the current statement's own function and falls back to the one remembered from
		 * the FROM rewrite.
		 */
		private JoinItem currentPredicate() {
			JoinItem item = currentNode.getSchema().getLocation();
			return item != null ? item : filterNode;
		}
		
	}
	
}
