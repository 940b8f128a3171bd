package LorbeVel;

/**
 * Base for rewriting condition trees; subclasses override the hooks, and unchanged subtrees are
 * returned as the same instance.
 */
abstract class ConditionRewriter
{
  protected Expression2 source;

  protected ConditionRewriter.RewriteMode mode;

  private Expression2 result;

  protected ConditionRewriter()
  {
    mode = ConditionRewriter.RewriteMode.NONE;
  }

  /**
   * Returns true only when the rewrite produced a new object; the result is held for getResult.
   */
  protected boolean rewrite(Expression2 condition)
    throws Exception
  {
    source = condition;
    result = rewriteExpr(source);
    return result != source;
  }

  protected Expression2 getResult()
  {
    return result;
  }

  /**
   * The mode is set only by the first top-level node reached; other expression kinds are returned
   * unchanged.
   */
  protected Expression2 rewriteExpr(Expression2 condition)
    throws Exception
  {
    Expression2 result = condition;
    if (condition instanceof Column) {
      if (mode == ConditionRewriter.RewriteMode.NONE) mode = ConditionRewriter.RewriteMode.COLUMNS;
      result = rewriteNode((Column)condition);
    } else if ((condition instanceof Condition)) {
      if (mode == ConditionRewriter.RewriteMode.NONE) mode = ConditionRewriter.RewriteMode.CRITERIA;
      result = rewriteCriteria((Condition)condition);
    }
    return result;
  }

  protected Column rewriteNode(Column node)
    throws Exception
  {
    Column result = node;
    // Unrecognised column kinds are returned unchanged.
    if ((node instanceof ColumnRef))
      result = rewriteColumnRef((ColumnRef)node);
    else if ((node instanceof FunctionExpression))
      result = rewriteFunction((FunctionExpression)node);
    else if ((node instanceof WrappedExpression))
      result = rewriteWrapped((WrappedExpression)node);
    else if ((node instanceof TerminalNode))
      result = rewriteTerminal((TerminalNode)node);
    else if ((node instanceof ConstantExpression))
      result = rewriteConstant((ConstantExpression)node);
    else if ((node instanceof EqualityPredicate)) {
      result = rewriteEquality((EqualityPredicate)node);
    }
    return result;
  }

  protected Column rewriteColumnRef(ColumnRef node)
    throws Exception
  {
    return node;
  }

  protected Column rewriteFunction(FunctionExpression node)
    throws Exception
  {
    // Arguments are rewritten in FORMULA mode, and the caller's mode is restored afterwards.
    ColumnList arguments = new ColumnList();
    ConditionRewriter.RewriteMode masterMode = mode;
    mode = ConditionRewriter.RewriteMode.FORMULA;
    for (Expression2 argument : node.getArguments())
    {
      Expression2 condition = rewriteExpr(argument);
      arguments.add(condition);
    }
    mode = masterMode;
    Column result;
    // Always builds a new node, even when no argument changed, and keeps the NamedItem tag where
    // present.
    if ((node instanceof NamedItem)) {
      result = new NamedItem(node
        .getName(), node
        .getAlias(), arguments, node
        .hasAlias(), node.getDefaultValue(), ((NamedItem)node).getTag());
    }
    else {
      result = new FunctionExpression(node.getName(), node.getAlias(), arguments, node.hasAlias(), node
        .getDefaultValue());
    }
    return result;
  }

  private Column rewriteEquality(EqualityPredicate node)
    throws Exception
  {
    Expression2 master = node.getLeft();
    Expression2 result = node.getRight();
    Expression2 lcond = rewriteExpr(master);
    Expression2 rcond = rewriteExpr(result);
    // Reuses the original node when neither side changed, so rewrite can detect "no change" by
    // identity.
    if ((lcond == master) && (rcond == result)) {
      return node;
    }
    return new EqualityPredicate(node.getName(), node.getAlias(), lcond, rcond, 
      node.isNegated());
  }

  protected Column rewriteWrapped(WrappedExpression node)
    throws Exception
  {
    // The inner expression is assumed to be an ArithmeticExpression; any other kind causes a
    // ClassCastException.
    ArithmeticExpression condition = (ArithmeticExpression)node
      .getExpression();
    ArithmeticExpression result = condition;
    Expression2 master = condition.getLeft();
    Expression2 detail = condition.getRight();
    Expression2 lcond = rewriteExpr(master);
    Expression2 rcond = rewriteExpr(detail);
    if ((lcond != master) || (rcond != detail))
    {
      result = new ArithmeticExpression(condition.getOperator(), lcond, rcond);
    }
    else result = condition;
    return result != condition ? new WrappedExpression(node
      .getAlias(), result, node.hasAlias()) : node;
  }

  protected Column rewriteConstant(ConstantExpression node)
    throws Exception
  {
    return node;
  }

  protected Column rewriteTerminal(TerminalNode node)
    throws Exception
  {
    return node;
  }

  /**
   * Each criteria kind is rebuilt only when a child changed identity; other kinds are returned as
   * is.
   */
  protected Condition rewriteCriteria(Condition criteria)
    throws Exception
  {
    if ((criteria instanceof LogicalCondition)) {
      LogicalCondition condition = (LogicalCondition)criteria;
      Expression2 master = condition.getLeft();
      master = rewriteExpr(master);
      Expression2 detail = condition.getRight();
      detail = rewriteExpr(detail);
      if ((master != condition.getLeft()) || (detail != condition.getRight()))
        criteria = new LogicalCondition(master, condition.getOperator(), detail);
    }
    else if ((criteria instanceof ComparisonPredicate)) {
      ComparisonPredicate condition = (ComparisonPredicate)criteria;
      Expression2 master = condition.getLeft();
      master = rewriteExpr(master);
      Expression2 detail = condition.getRight();
      detail = rewriteExpr(detail);
      if ((master != condition.getLeft()) || (detail != condition.getRight()))
        criteria = new ComparisonPredicate(master, condition.getOperator(), condition.getQuantifier(), detail, condition.getOptions());
    }
    else if ((criteria instanceof BooleanExpression)) {
      BooleanExpression condition = (BooleanExpression)criteria;
      Expression2 result = rewriteExpr(condition
        .getExpression());
      if (result != condition.getExpression()) {
        criteria = new BooleanExpression(result);
      }
    }
    return criteria;
  }

  public enum RewriteMode
  {
    NONE, 
    COLUMNS, 
    FORMULA, 
    CRITERIA;
  }
}
