package LorbeVel;

final class CoalesceRewriter implements Rewriter
{

	@Override
	public Expression2 plan(Expression2 expression) throws Exception
	{
		// Anything other than COALESCE is returned unchanged.
		if (!StringUtils.equalsIgnoreCase("COALESCE", expression.getName()))
			return expression;

		RowList when = new RowList();
		// The leading null is the CASE operand slot, which gives the searched form: CASE WHEN a IS
		// NOT NULL THEN a WHEN b IS NOT NULL THEN b ELSE c END for COALESCE(a, b, c).
		when.add(null);
		FunctionExpression func = (FunctionExpression)expression;
		for (int i = 0; i < func.getArguments().size() - 1; i++)
		{
			Expression2 value = func.getArguments().get(i);
			when.add(new Condition2(value, Operator.IS_NOT, Literal.nullLiteral()));
			when.add(value);
		}

		// The last argument becomes the ELSE value with no test of its own.
		when.add(func.getArguments().get(func.getArguments().size() - 1));
		if (func.hasAlias())
			return new FunctionExpression("CASE", func.getAlias(), when);
		
		// Unaliased, the CASE keeps the name the COALESCE has as its output column's name.
		return new FunctionExpression("CASE", func.getAlias(), when, false, null);
	}

	@Override
	public boolean supports(Expression2 expression)
	{
		if (!(expression instanceof FunctionExpression))
			return false;
		
		
		FunctionExpression alias = (FunctionExpression)expression;
		// At least two arguments are required, so plan always has one WHEN branch.
		return StringUtils.equalsIgnoreCase("COALESCE", alias.getName()) && alias.getArguments().size() > 1;
	}
}
