package LorbeVel;

import java.util.List;

/**
 * Rewrites select statements; set operations are walked on both sides.
 */
public class ErrorCollectingVisitor extends ExpressionVisitor {
   
  public ErrorCollectingVisitor(ExpressionVisitor visitor, List<Exception> exceptions) {
    super(visitor, exceptions);
  }

  @Override
  public void visit(AbstractDatabaseCatalog query, DataSource table, ProviderContext context) throws Exception {
    // Queries that are not load statements are left untouched.
    if (!(query instanceof AbstractLoadStatement)) {
      return;
    }
    if (query instanceof SetOperationQuery) {
      SetOperationQuery node = (SetOperationQuery)query;
      visit(node.getLeft(), table, context);
      visit(node.getRight(), table, context);
      return;
    }
    SelectNode node = (SelectNode)query;
    // Columns are rewritten before the expression list is examined below.
    new ErrorCollectingVisitor2(this, errors, table, context).rewriteColumns(node);
    ColumnList list = node.getGroupBy();
    if (list == null || list.size() == 0) {
      return;
    }
    // Clear the list only when every entry is covered
    for (int i = 0; i < list.size(); i++) {
      Expression2 e = (Expression2)list.get(i);
      if (e instanceof TerminalNode) {
        continue;
      }
      if (!(e instanceof ColumnRef)) {
        return;
      }
      if (!containsMatchingRule((ColumnRef)e, node)) {
        return;
      }      
    }
    node.setGroupBy(new ColumnList<Expression2>(), false);    
  }
  
  /**
   * Looks for a terminal select item with the same name, searching down through nested subqueries
   * in the FROM clause.
   */
  private boolean containsMatchingRule(ColumnRef ast, AbstractLoadStatement node) {    
    ColumnList selectList = node.getSelectList();
    for (int i = 0; i < selectList.size(); i++) {
      Column s = (Column)selectList.get(i);
      if (StringUtils.textEquals(ast.getName(), s.getName()) && s instanceof TerminalNode) {
        return true;
      }
    }
    Expression from = node.getSchema();
    if (from.hasSubQuery()) {
      return containsMatchingRule(ast, from.getSubQuery());
    }
    return false;
  }
}
