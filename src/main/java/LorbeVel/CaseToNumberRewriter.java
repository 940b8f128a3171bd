package LorbeVel;

/**
 * Rewrites CASE expressions in the criteria clause so they work as boolean tests against the
 * number 1.
 */
public class CaseToNumberRewriter extends SqlTreeTransformer
{

	@Override
	protected Column rewriteExpression(Column expr) throws Exception
	{
		if (this.currentClause == ClauseType.CRITERIA)
		{
			if (isCaseExpression(expr))
			{
				FunctionExpression function = (FunctionExpression)expr;
				ColumnList fargs = function.getArguments();
				// An even argument count whose last argument is a comparison means the CASE has no
				// THEN value for its final test. Appending 1 and 0 makes it return 1 when true and
				// 0 otherwise.
				if (fargs.size() > 0 && fargs.size() % 2 == 0)
				{
					Expression2 last = (Expression2)fargs.get(fargs.size() - 1);
					if (last instanceof ComparisonPredicate)
					{
						// Append THEN 1 ELSE 0 branches.
						fargs.add(new ColumnExpression(ValueType.NUMBER, "1"));
						fargs.add(new ColumnExpression(ValueType.NUMBER, "0"));
					}
 				}
			}
		}
		
		return super.rewriteExpression(expr);
	}

	@Override
	protected Condition rewriteCondition(Condition criterion) throws Exception
	{
		if (criterion instanceof LogicalCondition)
		{
			LogicalCondition LogicalCondition = (LogicalCondition)criterion;
			
			Expression2 left = LogicalCondition.getLeft();
			Expression2 right = LogicalCondition.getRight();
			Expression2 newLeft = caseToNumber(left);
			Expression2 newRight = caseToNumber(right);

			// A new condition is built only when a side changed, so an untouched condition keeps
			// its identity.
			if (left != newLeft || right != newRight)
			{
				criterion = new LogicalCondition(newLeft, LogicalCondition.getOperator(), newRight);
			}
		}
		else if (criterion instanceof ComparisonPredicate)
		{
			ComparisonPredicate comparePredicate = (ComparisonPredicate)criterion;
			if (isCaseExpression(comparePredicate.getLeftOperand()) && 
				comparePredicate.getComparison() == ComparisonOperator.IS &&
				comparePredicate.getRightOperand() == ColumnExpression.nullLiteral())
			{
				// A CASE compared with IS NULL becomes CASE = 1.
				criterion = new ComparisonPredicate(
					comparePredicate.getLeftOperand(), 
					ComparisonOperator.EQUAL, 
					new ColumnExpression(ValueType.NUMBER, "1")
				);
			}
		}

		return super.rewriteCondition(criterion);
	}

	private Expression2 caseToNumber(Expression2 term)
	{
		if (isCaseExpression(term))
		{
			return new ComparisonPredicate(
				term, 
				ComparisonOperator.EQUAL, 
				new ColumnExpression(ValueType.NUMBER, "1"));
		}
		else
		{
			return term;
		}
	}

	private boolean isCaseExpression(Expression2 expr)
	{
		if (expr instanceof FunctionExpression && CoreUtil.equalsIgnoreCase("CASE", ((FunctionExpression)expr).getName()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
