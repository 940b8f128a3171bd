package LorbeVel;

final class DateFormatFunction implements Rewriter {

  /**
   * Rewrites the function as DATE_FORMAT with the same arguments, keeping the qualifier when there
   * is one.
   */
  @Override
  public Expression2 plan(Expression2 source) throws Exception {
    FunctionExpression function = (FunctionExpression)source;
    if (function.isQualified()) {
      FunctionExpression rewritten = new FunctionExpression("DATE_FORMAT", function.getArguments());
      rewritten.setTable(function.getQualifier());
      return rewritten;
    }
    else {
    return new FunctionExpression("DATE_FORMAT", function.getArguments());
    }
  }

  @Override
  public boolean supports(Expression2 source) {
    if (!(source instanceof FunctionExpression)) {
			return false;
		}
    FunctionExpression function = (FunctionExpression) source;
    // Only the two-argument form of STR_TO_DATE is rewritten.
    if (StringUtils.equalsIgnoreCase("STR_TO_DATE", function.getName())) {
      if (2 == function.getArguments().size()) {
        return true;
      }
    }
    return false;
  }

}
