package LorbeVel;

/**
 * Returns the name of a referenced variable starting with "@@".
 */
class VariableNameResolver extends BaseSqlTransformer
{
	/**
	 * Shared stateless instance.
	 */
	public static VariableNameResolver instance = new VariableNameResolver();

	@Override
	public String printExpression(Expression2 expression)
		throws Exception
	{
		if ((expression instanceof TerminalNode))
		{
			TerminalNode terminal = (TerminalNode)expression;
			if ((terminal.getExpression() instanceof ColumnExpression))
			{
				ColumnExpression column = (ColumnExpression)terminal.getExpression();
				// Only variables whose names begin with "@@" are returned; every other expression
				// gives null.
				if ((column.isVariable()) && (column.getName().startsWith("@@")))
				{
					return column.getName();
				}
			}
		}
		return null;
	}
}
