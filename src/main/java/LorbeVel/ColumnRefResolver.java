package LorbeVel;

/**
 * Rewrites column references so they refer to a subquery by its alias.
 */
final class ColumnRefResolver implements ExpressionMatcher {
  private final TableName subQuery;

  private TableRefResolver refFilter;

  public ColumnRefResolver(TableName subQuery) {
    this.subQuery = subQuery;
  }

  @Override
  public boolean matches(Expression2 root, Expression2 parent) {
    // The wildcard in COUNT(*) is left alone.
    if (root instanceof WildcardMatcher2 && parent instanceof FunctionExpression && StringUtils.equalsIgnoreCase("COUNT", ((FunctionExpression) parent).getName())) {
      return false;
    }

    return (root instanceof ColumnRef);
  }

  @Override
  public Expression2 rewrite(Expression2 root, Expression2 parent) throws Exception {
    // Subqueries that sort or support updates are left unchanged.
    if (subQuery.getSubQuery().getSortItems().size() > 0 || subQuery.getSubQuery().supportsUpdates()) {
      return root;
    }

    ColumnRef column = (ColumnRef) root;

    String qualifiedName = subQuery.getAlias();

    // A reference inside another expression gets only the alias as its qualifier.
    if (parent != null) {
      return new RecordBuilder().setExpression(column).setContext(TableName.builder(qualifiedName).build()).build();
    }

    // without a parent, resolve the reference against the subquery's column list
    for (Column columnRef : subQuery.getSubQuery().getColumns()) {
      if (StringUtils.equalsIgnoreCase(column.getName(), columnRef.getName())) {
        // A matching column that is a function result is resolved through a TableRefResolver,
        // created once on first need.
        if (columnRef instanceof FunctionExpression) {
          if (refFilter == null) {
            refFilter = new TableRefResolver(subQuery);
          }

          return ColumnFilter.rewrite(column, parent, refFilter);
        }

        return new RecordBuilder().setExpression(columnRef).setContext(TableName.builder(qualifiedName).build()).build();
      }
    }

    // A name not found in the subquery keeps its own expression, qualified with the alias.
    return new RecordBuilder().setExpression(column).setContext(TableName.builder(qualifiedName).build()).build();
  }
}
