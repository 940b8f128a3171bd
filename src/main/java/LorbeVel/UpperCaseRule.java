package LorbeVel;

/**
 * Turns UCASE function calls into UPPER calls with the same arguments and alias.
 */
final class UpperCaseRule implements ExprEvaluator
{
	@Override
	public Expression2 plan(Column expr) throws Exception
	{
		FunctionExpression function = (FunctionExpression)expr;

		// The alias is carried over so the column keeps its output name.
		if (function.hasAlias())
		{
			return new FunctionExpression(
					"UPPER",
					function.getAlias(),
					function.getArguments());
		}

		return new FunctionExpression(
				"UPPER",
				function.getArguments());
	}

	@Override
	public boolean supports(Column expr)
	{
		return expr instanceof FunctionExpression &&
		StringUtils.isSameName("UCASE", expr.getName());
	}
}
