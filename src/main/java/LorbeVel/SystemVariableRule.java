package LorbeVel;

public final class SystemVariableRule implements ExprEvaluator {
  @Override
  public boolean supports(Column function) {
    if (!(function instanceof ReferenceExpression)) {
      return false;
    }

    ReferenceExpression item = (ReferenceExpression)function;
    if (!SysVarUtils.isVariable(item.getArgument())) {
      return false;
    }

    String name = ((ColumnExpression)item.getArgument()).getText();
    // Only names starting with "@@" are handled; other variables fall through to other evaluators.
    if (name != null && name.startsWith("@@")) {
      return true;
    }

    return false;
  }

  @Override
  public Expression2 plan(Column function) throws Exception {
    ColumnExpression ce = ((ReferenceExpression)function).getArgument();
    ColumnList<Expression2> args = new ColumnList<Expression2>();

    // The variable name is passed as its single string argument, prefix included.
    args.add(new ColumnExpression(ValueType.STRING, ce.getText()));

    // A named function keeps its name on the resulting expression.
    if (function.hasAlias()) {
      return new FunctionExpression("SYSTEM_VARIABLE", function.getName(), args);
    } else {
      return new FunctionExpression("SYSTEM_VARIABLE", args);
    }
  }
}
