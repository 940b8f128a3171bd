package LorbeVel;

final class TableRefResolver
  implements ExpressionMatcher
{
  private final TableName catalog;
  
  public TableRefResolver(TableName catalog)
  {
    this.catalog = catalog;
  }
  
  @Override
  public boolean matches(Expression2 node, Expression2 statement)
  {
    if ((node instanceof ColumnRef)) {
      return isKnownTable(node);
    }
    if ((node instanceof CompositeTask)) {
      Expression2[] tables = ((CompositeTask)node).getSteps();
      for (int ind = 0; ind < tables.length; ind++) {
        if (isKnownTable(tables[ind])) {
          return true;
        }
      }
    }
    return false;
  }
  
  @Override
  public Expression2 rewrite(Expression2 node, Expression2 statement) throws Exception
  {
    if ((node instanceof ColumnRef)) {
      return rewriteTable((ColumnRef)node, statement);
    }
    if ((node instanceof CompositeTask)) {
      Expression2[] tables = ((CompositeTask)node).getSteps();
      for (int ind = 0; ind < tables.length; ind++) {
        // Steps are replaced in place inside the composite node's array, which is then returned.
        tables[ind] = rewrite(tables[ind], statement);
      }
      return node;
    }
    return node;
  }
  
  private boolean isKnownTable(Expression2 expr)
  {
    if (!(expr instanceof ColumnRef)) {
      return false;
    }
    ColumnRef table = (ColumnRef)expr;
    // A qualified reference is rejected only when both sides have an alias and the aliases differ.
    // An unqualified reference, or a catalog with no alias, is matched by name alone.
    if ((table.getQualifier() != null) && 
      (SysVarUtils.isNotEmpty(catalog.getAlias())) && 
      (!StringUtils.equalsIgnoreCase(table.getQualifier().getAlias(), catalog.getAlias()))) {
      return false;
    }
    for (Column column : catalog.getSubQuery().getColumns()) {
      if (StringUtils.equalsIgnoreCase(table.getName(), column.getName())) {
        return true;
      }
    }
    return false;
  }
  
  private Expression2 rewriteTable(ColumnRef expr, Expression2 parent) throws Exception
  {
    Column column = null;
    AbstractLoadStatement stmt = catalog.getSubQuery();
    for (Column col : stmt.getColumns()) {
      if (StringUtils.equalsIgnoreCase(expr.getName(), col.getName()))
      {
        column = col;
        break;
      }
    }
    if (null == column) {
      return expr;
    }
    Column referenced = (Column)ColumnFilter.apply(column, null, new ColumnRefResolver(catalog));
    

    TableName qualifier = null;
    // With sorting or DISTINCT, the subquery column's own qualifier is kept. Otherwise the outer
    // qualifier is rebuilt against the subquery's table, keeping the outer alias.
    if ((stmt.getSortItems().size() > 0) || (stmt.isDistinct())) {
      qualifier = column.getQualifier();
    } else {
      qualifier = expr.getQualifier();
      if (qualifier != null)
      {
        Expression name = stmt.getTable();
        
        qualifier = Expression.builder(name.getPrefix(), name.getSuffix(), name.getName()).setAlias(qualifier.getAlias()).build();
      }
    }
    // The outer alias is carried over only for a top-level node with no parent.
    String alias = null != parent ? null : expr.getAlias();
    
    return new RecordBuilder().setExpression(referenced).setContext(qualifier).setAlias(alias).build();
  }
}
