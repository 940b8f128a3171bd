package LorbeVel;

import java.util.List;

/**
 * Annotates the table names of a query.
 */
final class TableNameAnnotator extends AbstractJoinVisitor {
  public TableNameAnnotator(
      DataSource context,
      List<Exception> errors) {
    super(NodeType.AnnotateTableName, context, errors);
  }

  @Override
  public void rewriteJoin(AbstractDatabaseCatalog inputNode, ProviderContext options) {
    // Join rewriting is delegated to a ReferenceResolver2 that has no context of its own; this
    // collector's context is passed at visit time.
    try {
      new ReferenceResolver2(null, errors).visit(inputNode, context, options);
    } catch (Exception e) {
      errors.add(e);
    }
  }

  @Override
  protected boolean isJoinCandidate(AbstractDatabaseCatalog inputNode) {
    return isValidJoin(inputNode) || isOuterJoinCandidate(inputNode);
  }
}
