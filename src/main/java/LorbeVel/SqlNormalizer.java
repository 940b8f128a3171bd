package LorbeVel;

import java.util.List;

/**
 * Rewrites the select columns of load statements so that columns reached through a parent chain or
 * a predicate become explicit joins on their root expressions.
 */
class SqlNormalizer extends ExpressionVisitor
{
  public SqlNormalizer(ExpressionVisitor parent, List<Exception> errors)
  {
    super(parent, errors);
  }

  @Override
  public void visit(AbstractDatabaseCatalog node, DataSource dataSource, ProviderContext context) throws Exception
  {
    if (!(node instanceof AbstractLoadStatement))
      return;
    // Set operations carry no columns of their own, so each side is normalized on its own.
    if ((node instanceof SetOperationQuery)) {
      visit(((SetOperationQuery)node).getLeft(), dataSource, context);
      visit(((SetOperationQuery)node).getRight(), dataSource, context);
      return;
    }
    SelectNode select = (SelectNode)node;

    new ErrorCollectingVisitor2(this, this.errors, dataSource, context).rewriteColumns(select);

    ColumnList columns = select.getColumns();
    boolean changed = false;
    for (int i = 0; i < columns.size(); i++) {
      Expression column = (Expression)columns.get(i);

      // A column with a parent is always rebuilt, even when it is not joinable, so no parent chain
      // is left in the column list.
      boolean nested = column.hasParent();
      if (nested) {
        column = normalize(column);
        columns.set(i, column);
        changed = true;
      }

      if (!ListUtil.isJoinable(column))
        continue;
      // A joinable column that cannot be flattened has no rewrite, so the whole statement is
      // rejected rather than left half normalized.
      if (!ListUtil.isFlattenable(column)) {
        throw ErrorFactory2.create(new DataSourceException.Builder().setCode(0).setCategory(ErrorCategory.SQL).withMessage("Normalization is not supported for the SQL statement '{0}'.", new Object[] { select.toString() }).setProperty("exception.code", "Normalization No Support Exception").build());
      }

      columns.set(i, normalize(column));
      changed = true;
    }
    if (changed)
      select.setColumns(columns);
  }

  /**
   * Recurses up the parent chain first, so the innermost expression becomes the base that each
   * level's join is attached to.
   */
  private static Expression normalize(Expression expression) throws Exception
  {
    Expression result;
    if (expression.hasParent()) {
      result = normalize(expression.getParent());

      // An alias of its own on a child replaces the one carried up from the parent; otherwise the
      // parent's alias stays.
      if (expression.hasDistinctAlias())
        result = Expression.builder(result.getPrefix(), result.getSuffix(), result.getName()).setAlias(expression.getAlias()).setPredicate(result.getPredicate()).setParent(result.getParent()).setSubQuery(result.getSubQuery()).setNamespace(result.getNamespace()).setLocation(result.getLocation()).setStep(result.getStep()).build();
    }
    else {
      // At the root, predicate and parent are cleared so the joins are added exactly once, below.
      result = Expression.builder(expression.getPrefix(), expression.getSuffix(), expression.getName()).setAlias(expression.getAlias()).setPredicate(null).setParent(null).setSubQuery(expression.getSubQuery()).setNamespace(expression.getNamespace()).setLocation(expression.getLocation()).setStep(expression.getStep()).build();
    }

    if (ListUtil.isFlattenable(expression)) {
      ColumnList joins = new ColumnList<>();
      if (expression.hasPredicate()) {
        joins.add(expression.getPredicate());

        SysVarUtils.addJoins(joins, expression.getPredicate().getTarget());
      }
      // The size is read on every pass because addJoins may have put more joins into the list.
      for (int i = 0; i < joins.size(); i++) {
        Join join = (Join)joins.get(i);
        Expression root = join.getTarget();

        // follow the parent chain up to its root
        while (root.hasParent()) {
          root = root.getParent();
        }
        // Each join target is cut back to a bare copy of its root, so one join never drags in
        // another join's chain.
        result = ColumnFilter.join(result, Expression.builder(root.getPrefix(), root.getSuffix(), root.getName()).setAlias(root.getAlias()).setPredicate(null).setParent(null).setSubQuery(root.getSubQuery()).setNamespace(root.getNamespace()).setLocation(root.getLocation()).setStep(root.getStep()).build(), join.getJoinType(), join.getCondition());
      }
    }
    else {
      Join join = expression.getPredicate();
      Expression target = join.getTarget();
      // The target may be null; only a target with a parent is normalized first.
      if ((target != null) && (target.hasParent())) {
        target = normalize(target);
      }
      result = ColumnFilter.join(result, target, join.getJoinType(), join.getCondition());
    }
    return result;
  }
}
