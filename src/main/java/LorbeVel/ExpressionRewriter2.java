package LorbeVel;

import java.util.List;

/**
 * Replaces a lone wildcard column list of a query that has a schema with the literal 1.
 */
final class ExpressionRewriter2 extends ExpressionVisitor {
  private static final ColumnExpression ONE_LITERAL = new ColumnExpression(new Value(ValueType.NUMBER, "1"));

  public ExpressionRewriter2(ExpressionVisitor parent, List<Exception> errors) {
    super(parent, errors);
  }

  @Override
  public void visit(AbstractDatabaseCatalog node, DataSource conn, ProviderContext cxt) throws Exception {
    // Both sides of a union are rewritten separately; the union node itself is not changed.
    if (node instanceof UnionNode) {
      visit(((UnionNode) node).getLeft(), conn, cxt);
      visit(((UnionNode) node).getRight(), conn, cxt);

      return;
    }

    ErrorCollectingVisitor2 v = new ErrorCollectingVisitor2(this, errors, conn, cxt);
    v.rewriteColumns(node);

    // Any node that is not a union is assumed to be a SelectNode.
    SelectNode subQuery = (SelectNode) node;

    // Without a schema the column list is kept as it is.
    if (subQuery.getSchema() == null)
      return;

    // Only a single bare wildcard column is replaced with the shared literal 1.
    if (subQuery.isWildcard() && subQuery.getColumns().size() == 1 && subQuery.getColumns().get(0) instanceof TerminalNode) {
      subQuery.setWildcard(false);
      subQuery.setColumn(ONE_LITERAL);
    }
  }
}
