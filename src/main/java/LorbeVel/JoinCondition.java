package LorbeVel;

/**
 * Turns the correlated condition of a subquery into the condition of the join that replaces it:
 * the column references qualified with a table of the subquery's FROM clause (the table or one
 * joined to it) are qualified with the alias of the derived table instead.
 */
final class JoinCondition implements ExpressionMatcher {
  private final TableName inner;
  private final TableName target;

  public JoinCondition(TableName inner, TableName target) {
    this.inner = inner;
    this.target = target;
  }

  @Override
  public boolean matches(Expression2 node, Expression2 parent) {
    if (!(node instanceof ColumnRef)) {
      return false;
    }
    TableName table = ((ColumnRef) node).getQualifier();
    if (table == null) {
      return false;
    }
    String name = table.getAlias() != null ? table.getAlias() : table.getName();
    for (TableName t = inner; t != null; t = t.getPredicate() == null ? null : t.getPredicate().getTable()) {
      if (StringUtils.equalsIgnoreCase(name, t.getAlias() != null ? t.getAlias() : t.getName())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Expression2 rewrite(Expression2 node, Expression2 parent) {
    return new RecordBuilder().setExpression((Column) node).setContext(target).build();
  }
}
