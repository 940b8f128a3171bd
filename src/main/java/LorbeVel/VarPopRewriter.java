package LorbeVel;

/**
 * Rewrites the VAR_POP aggregate to VARP.
 *
 */

final class VarPopRewriter implements ExprEvaluator {

	@Override
	public Expression2 plan(Column expr) throws Exception {
		FunctionExpression fexpr = (FunctionExpression) expr;
		ColumnList args = new ColumnList();
		// The arguments are copied into a new list, so the rewritten call does not share the
		// original's list.
		for (Expression2 arg : fexpr.getArguments()) {
			args.add(arg);
		}
		return new FunctionExpression("VARP", fexpr.getAlias(), args);
	}

	@Override
	public boolean supports(Column expr) {
		return expr instanceof FunctionExpression && CoreUtil.equalsIgnoreCase("VAR_POP", expr.getName());
	}

}
