package LorbeVel;

import java.util.List;

class SubqueryFlattener extends ExpressionVisitor {
  public SubqueryFlattener(ExpressionVisitor parent, List<Exception> errors) {
    super(parent, errors);
  }

  @Override
  public void visit(AbstractDatabaseCatalog node, DataSource context, ProviderContext options) throws Exception {
    // Unions are walked on both sides; other load statements are cast to SelectNode.
    if (node instanceof AbstractLoadStatement) {
      if (node instanceof UnionNode) {
        this.visit(((UnionNode)node).getLeft(), context, options);
        this.visit(((UnionNode)node).getRight(), context, options);
      } else {
        SelectNode select = (SelectNode)node;
        (new ErrorCollectingVisitor2(this, this.errors, context, options)).rewriteColumns(select);
        // drop a single empty composite item
        if (select.getGroupBy() != null && select.getGroupBy().size() == 1 && select.getGroupBy().get(0) instanceof CompositeTask && ((CompositeTask)select.getGroupBy().get(0)).getSteps().length == 0) {
          select.getGroupBy().clear();
        }

      }
    }
  }
}
