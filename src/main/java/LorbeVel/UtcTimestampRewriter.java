package LorbeVel;

final class UtcTimestampRewriter implements ExprEvaluator
{
	@Override
	public Expression2 plan(final Column column) throws Exception
	{
		// Any column not named UTC_TIMESTAMP is returned unchanged.
		if(!StringUtils.equalsIgnoreCase("UTC_TIMESTAMP", column.getName()))
		{
			return column;
		}// if
		final FunctionExpression function = (FunctionExpression)column;
		if(column.hasAlias())
		{
			// The call is renamed to SYSUTCDATETIME and keeps the alias and arguments.
			return new FunctionExpression("SYSUTCDATETIME", function.getAlias(), function.getArguments());
		}// if
		return new FunctionExpression("SYSUTCDATETIME", function.getArguments());
	}// plan

	@Override
	public boolean supports(final Column column)
	{
		if(!(column instanceof FunctionExpression))
		{
			return false;
		}// if
		final FunctionExpression function = (FunctionExpression)column;
		// Only a FunctionExpression named UTC_TIMESTAMP with no arguments qualifies.
		return StringUtils.equalsIgnoreCase("UTC_TIMESTAMP", function.getName()) && 0 == function.getArguments().size();
	}// supports
}// UtcTimestampRewriter
