package LorbeVel;

/**
 * Rewriter that simplifies an expression tree based on constants.
 * <p>
 * This class uses the following rules:
 * <ol>
 * <li> A constant condition is replaced by a literal.
 * <li> In an AND, a child that is always TRUE is dropped.
 * <li> In an OR, a child that is always FALSE is dropped.
 * </ol>
 */
public class ExpressionSimplifier
	extends SqlTreeTransformer
{
	/**
	 * Default value to assume if we encounter unknown columns<p> 
	 */
	private boolean assumedValue;

	/**
	 * Creates an expression simplifier.
	 *
	 * @param value the default value to use when we encounter columns that we
	 * are unable to evaluate to a constant.
	 *
	 */
	public ExpressionSimplifier(boolean value)
	{
		assumedValue = value;
	}

	/**
	 * Rewrites conditions into simpler forms.
	 */
	@Override
	protected Expression2 rewriteValue(Expression2 expr)
	throws Exception
	{
		// Conditions met inside value positions are simplified as well, not only top-level ones.
		if (expr instanceof Condition)
		{
			return simplifyCondition(expr);
		}

		return super.rewriteValue(expr);
	}

	/**
	 * Rewrites the arguments of function expressions.
	 */
	@Override
	protected Column rewriteExpression(Column expr)
	throws Exception
	{
		//
		// rewrite arguments, if any
		//
		if (expr instanceof FunctionExpression)
		{
			FunctionExpression function =
				(FunctionExpression) expr;

			ColumnList args = function.getArguments();
			ColumnList newArgs =
				new ColumnList<Expression2>();

			// A new node is built only when some argument changed, so unchanged trees keep their
			// identity.
			boolean dirty = false;
			for (Expression2 arg : (ColumnList<Expression2>) args)
			{
				Expression2 newArg = rewriteValue(arg);
				if (newArg != arg)
				{
					dirty = true;
				}
				newArgs.add(newArg);
			}

			if (!dirty)
			{
				// none of the arguments has changed
				return expr;
			}
			// Named column expressions must be rebuilt as ColumnExpression to keep their tag.
			if (expr instanceof NamedItem)
			{
				NamedItem name =
					(NamedItem) expr;
				return new NamedItem(
					name.getName(),
					name.getAlias(),
					newArgs,
					name.hasAlias(),
					name.getDefaultValue(),
					name.getTag());
			}
			else
			{
				return new FunctionExpression(
					function.getName(),
					function.getAlias(),
					newArgs,
					function.hasAlias(),
					function.getDefaultValue());
			}
		}
		return super.rewriteExpression(expr);
	}

	/**
	 * Rewrites a condition into a simpler form.
	 */
	@Override
	protected Condition rewriteCondition(
		Condition expr)
	throws Exception
	{
		if (expr == null)
		{
			return null;
		}
		// A result that is no longer a condition is mapped back: the true literal drops the
		// condition (null), any other literal (false or null) becomes the false condition.
		Expression2 simplifiedExpr = simplifyCondition(expr);
		if (simplifiedExpr instanceof Condition)
		{
			return (Condition) simplifiedExpr;
		}
		else if (isAlwaysTrue(simplifiedExpr, assumedValue))
		{
			return null;
		}
		else
		{
			return ComparisonPredicate.FALSE;
		}
	}

	private Expression2 simplifyCondition(
		Expression2 expr)
	throws Exception
	{
		// Unknown columns are treated as constant under assumedValue, so whole subtrees may fold
		// to one literal.
		if (ColumnLoader.isConstant(expr, assumedValue))
		{
			Value value = ExpressionUtils.evaluate(expr, assumedValue);
			// The null value is checked by identity, before any boolean test.
			if (value == Value.nullValue())
			{
				return Literal.nullLiteral();
			}
			else if (value.getBoolean(false))
			{
				// TRUE
				return new Literal(ValueType.BOOLEAN, "true");
			}
			else
			{
				// FALSE
				return Literal.falseLiteral();
			}
		}
		else
		{
			Expression2 result = expr;
			if (expr instanceof LogicalCondition)
			{
				LogicalCondition logicalCondition =
					(LogicalCondition) expr;
				Expression2 left = logicalCondition.getLeft();
				Expression2 right = logicalCondition.getRight();
				// Both sides are simplified first, so the constant checks below look at the
				// rewritten operands.
				Expression2 newLeft = simplifyCondition(left);
				Expression2 newRight = simplifyCondition(right);
				if (BoolOp.And == logicalCondition.getOperator())
				{
					if (ColumnLoader.isConstant(newLeft, assumedValue)
						&& !ColumnLoader.isConstant(newRight, assumedValue))
					{
						// A constant side that is not always true is left in place; result stays
						// the original node even if the other side was rewritten.
						if (isAlwaysTrue(newLeft, assumedValue))
						{
							return newRight;
						}
					}
					else if (
						!ColumnLoader.isConstant(newLeft, assumedValue)
							&& ColumnLoader.isConstant(newRight, assumedValue))
					{
						if (isAlwaysTrue(newRight, assumedValue))
						{
							return newLeft;
						}
					}
					else
					{
						// This branch covers both sides constant or both non-constant.
						if (left != newLeft
							|| right != newRight)
						{
							result =
								new LogicalCondition(
									newLeft,
									BoolOp.And,
									newRight);
						}
					}
				}
				else if (BoolOp.Or == logicalCondition.getOperator())
				{
					if (ColumnLoader.isConstant(newLeft, assumedValue)
						&& !ColumnLoader.isConstant(newRight, assumedValue))
					{
						if (isAlwaysFalse(newLeft, assumedValue))
						{
							return newRight;
						}
					}
					else if (
						!ColumnLoader.isConstant(newLeft, assumedValue)
							&& ColumnLoader.isConstant(newRight, assumedValue))
					{
						if (isAlwaysFalse(newRight, assumedValue))
						{
							return newLeft;
						}
					}
					else
					{
						if (left != newLeft
							|| right != newRight)
						{
							result =
								new LogicalCondition(
									newLeft,
									BoolOp.Or,
									newRight);
						}
					}
				}
			}
			else if (expr instanceof ComparisonPredicate)
			{
				// rewrite both operands of the comparison
				ComparisonPredicate comparisonPredicate =
					(ComparisonPredicate) expr;
				Expression2 left =
					comparisonPredicate.getLeft();
				Expression2 right =
					comparisonPredicate.getRight();
				// Operands go through rewriteValue so conditions nested in them are simplified
				// too.
				Expression2 newLeft = rewriteValue(left);
				Expression2 newRight = rewriteValue(right);
				if (left != newLeft
					|| right != newRight)
				{
					result =
						new ComparisonPredicate(
							newLeft,
							comparisonPredicate.getOperator(),
							comparisonPredicate.getQuantifier(),
							newRight,
							comparisonPredicate.getExtraOperand());
				}
			}
			else if (expr instanceof BooleanExpression)
			{
				// rewrite the wrapped expression
				Expression2 inner =
					((BooleanExpression) expr).getExpression();
				Expression2 newInner = rewriteValue(inner);
				if (inner != newInner)
				{
					result =
						new BooleanExpression(newInner);
				}
			}
			return result;
		}
	}

	private static boolean isAlwaysFalse(
		Expression2 expr,
		boolean assumedValue)
	{
		// Any evaluation error or non-boolean value counts as not always false.
		boolean result = false;
		try
		{
			Value value = ColumnLoader.evaluate(expr, assumedValue);
			if (value != null && ValueType.BOOLEAN == value.getValueType())
			{
				// Defaults to true so a missing boolean cannot read as false.
				result = (false == value.getBoolean(true));
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		return result;
	}

	private static boolean isAlwaysTrue(
		Expression2 expr,
		boolean assumedValue)
	{
		boolean result = false;
		try
		{
			Value value = ColumnLoader.evaluate(expr, assumedValue);
			if (value != null && ValueType.BOOLEAN == value.getValueType())
			{
				// Defaults to false so a missing boolean cannot read as true.
				result = (true == value.getBoolean(false));
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		return result;
	}
}
